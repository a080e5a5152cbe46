/*
 * Holds view id constants that callers pass to findViewById. The three fields named by purpose,
 * statusText, nameText and userImage, are the ones UserListAdapter.getView reads to find a row's
 * status text, name text and round image. Every field is a static final int set from a literal, so
 * Java treats it as a compile-time constant and copies its value into each class that reads it. A
 * changed value therefore reaches a caller only after that caller is recompiled. Each value has to
 * equal the id given to a view in the inflated layout, or lookups by that field find nothing.
 */
package app.res;

/**
 * Generated view id constants. Ids without a known use are named after their resource id values.
 */
public final class ViewIds {
    /**
     * Fields are not declared in value order: the declarations interleave several runs of values.
     * Code reaches each field by name, so the order has no effect, but finding a field by value
     * means searching the whole class rather than reading it in sequence.
     */
    public static final int id7f09011f = 2131296543;
    public static final int id7f090227 = 2131296807;
    public static final int id7f0903dc = 2131297244;
    public static final int id7f090127 = 2131296551;
    public static final int id7f090228 = 2131296808;
    public static final int id7f0903dd = 2131297245;
    public static final int id7f090150 = 2131296592;
    public static final int id7f090229 = 2131296809;
    public static final int id7f0903de = 2131297246;
    public static final int id7f090164 = 2131296612;
    public static final int id7f09022c = 2131296812;
    public static final int id7f0903df = 2131297247;
    public static final int id7f090165 = 2131296613;
    public static final int id7f090250 = 2131296848;
    public static final int id7f0903e2 = 2131297250;
    public static final int id7f090172 = 2131296626;
    public static final int id7f090251 = 2131296849;
    public static final int id7f0903e5 = 2131297253;
    public static final int id7f090174 = 2131296628;
    public static final int id7f090274 = 2131296884;
    public static final int id7f0903e8 = 2131297256;
    public static final int id7f090176 = 2131296630;
    public static final int id7f090276 = 2131296886;
    public static final int id7f0903fb = 2131297275;
    public static final int id7f090196 = 2131296662;
    public static final int id7f090288 = 2131296904;
    public static final int id7f0903ff = 2131297279;
    public static final int id7f0901a4 = 2131296676;
    public static final int id7f090289 = 2131296905;
    public static final int id7f090400 = 2131297280;
    public static final int id7f0901a5 = 2131296677;
    public static final int id7f09028a = 2131296906;
    public static final int id7f090401 = 2131297281;
    public static final int id7f0901a6 = 2131296678;
    public static final int id7f09028b = 2131296907;
    public static final int id7f090402 = 2131297282;
    public static final int id7f0901bf = 2131296703;
    public static final int id7f09028c = 2131296908;
    public static final int id7f090403 = 2131297283;
    public static final int id7f0901d0 = 2131296720;
    public static final int id7f09028d = 2131296909;
    public static final int id7f090404 = 2131297284;
    public static final int id7f0901d1 = 2131296721;
    public static final int id7f09028e = 2131296910;
    public static final int id7f090405 = 2131297285;
    public static final int id7f0901d2 = 2131296722;
    public static final int id7f09028f = 2131296911;
    public static final int id7f090412 = 2131297298;
    public static final int id7f0901d3 = 2131296723;
    public static final int id7f090290 = 2131296912;
    public static final int id7f090413 = 2131297299;
    public static final int id7f0901d7 = 2131296727;
    public static final int id7f090291 = 2131296913;
    public static final int id7f090414 = 2131297300;
    public static final int id7f0901d8 = 2131296728;
    public static final int id7f090292 = 2131296914;
    public static final int id7f090415 = 2131297301;
    public static final int id7f0901de = 2131296734;
    public static final int id7f090293 = 2131296915;
    public static final int id7f09041c = 2131297308;
    public static final int id7f0901e1 = 2131296737;
    public static final int id7f090294 = 2131296916;
    public static final int id7f09041d = 2131297309;
    public static final int id7f0901f2 = 2131296754;
    public static final int id7f090296 = 2131296918;
    public static final int id7f09041e = 2131297310;
    public static final int id7f0901f4 = 2131296756;
    public static final int id7f090298 = 2131296920;
    public static final int id7f090430 = 2131297328;
    public static final int id7f0901f5 = 2131296757;
    public static final int id7f090324 = 2131297060;
    public static final int id7f090431 = 2131297329;
    public static final int id7f0901f8 = 2131296760;
    public static final int id7f090331 = 2131297073;
    public static final int id7f090443 = 2131297347;
    public static final int id7f0901fa = 2131296762;
    public static final int id7f090340 = 2131297088;
    public static final int id7f090448 = 2131297352;
    /**
     * Shows the interleaving: this value, 2131296388, is lower than that of any field declared
     * above it.
     */
    public static final int id7f090084 = 2131296388;
    public static final int id7f0901fb = 2131296763;
    public static final int id7f090341 = 2131297089;
    /**
     * UserListAdapter.getView reads this field to find the TextView that receives
     * UserItem.getStatus(). Its value, 2131297359, falls between id7f090448 (2131297352) and
     * id7f09045b (2131297371), but its name does not follow their pattern, so a search by that
     * name pattern will not find it.
     */
    public static final int statusText = 2131297359;
    public static final int id7f090092 = 2131296402;
    public static final int id7f0901fc = 2131296764;
    public static final int id7f090342 = 2131297090;
    /**
     * UserListAdapter.getView reads this field to find the TextView that shows UserItem.getName().
     * Its value, 2131297370, is one below id7f09045b's 2131297371.
     */
    public static final int nameText = 2131297370;
    public static final int id7f090093 = 2131296403;
    public static final int id7f0901fd = 2131296765;
    public static final int id7f090343 = 2131297091;
    public static final int id7f09045b = 2131297371;
    public static final int id7f090096 = 2131296406;
    public static final int id7f0901fe = 2131296766;
    public static final int id7f090344 = 2131297092;
    public static final int id7f09045f = 2131297375;
    public static final int id7f090097 = 2131296407;
    public static final int id7f0901ff = 2131296767;
    public static final int id7f090345 = 2131297093;
    public static final int id7f090463 = 2131297379;
    public static final int id7f090098 = 2131296408;
    public static final int id7f090200 = 2131296768;
    public static final int id7f090348 = 2131297096;
    public static final int id7f09046a = 2131297386;
    public static final int id7f090099 = 2131296409;
    public static final int id7f090201 = 2131296769;
    public static final int id7f090349 = 2131297097;
    public static final int id7f09046b = 2131297387;
    public static final int id7f09009a = 2131296410;
    public static final int id7f090203 = 2131296771;
    public static final int id7f09034a = 2131297098;
    public static final int id7f09046d = 2131297389;
    public static final int id7f0900aa = 2131296426;
    public static final int id7f090207 = 2131296775;
    public static final int id7f090354 = 2131297108;
    public static final int id7f090474 = 2131297396;
    public static final int id7f0900c4 = 2131296452;
    public static final int id7f090208 = 2131296776;
    public static final int id7f090359 = 2131297113;
    public static final int id7f090478 = 2131297400;
    public static final int id7f0900ca = 2131296458;
    public static final int id7f090209 = 2131296777;
    public static final int id7f09035a = 2131297114;
    public static final int id7f090479 = 2131297401;
    public static final int id7f0900cb = 2131296459;
    public static final int id7f09020a = 2131296778;
    public static final int id7f09035b = 2131297115;
    public static final int id7f09047d = 2131297405;
    public static final int id7f0900d1 = 2131296465;
    public static final int id7f09020b = 2131296779;
    public static final int id7f09035d = 2131297117;
    public static final int id7f09047f = 2131297407;
    public static final int id7f0900de = 2131296478;
    public static final int id7f09020c = 2131296780;
    public static final int id7f09035e = 2131297118;
    public static final int id7f090480 = 2131297408;
    public static final int id7f0900df = 2131296479;
    public static final int id7f09020d = 2131296781;
    public static final int id7f090369 = 2131297129;
    public static final int id7f090484 = 2131297412;
    public static final int id7f0900e0 = 2131296480;
    public static final int id7f09020e = 2131296782;
    public static final int id7f09036e = 2131297134;
    public static final int id7f090486 = 2131297414;
    public static final int id7f0900e1 = 2131296481;
    public static final int id7f09020f = 2131296783;
    public static final int id7f09036f = 2131297135;
    public static final int id7f090488 = 2131297416;
    public static final int id7f0900e7 = 2131296487;
    /**
     * UserListAdapter.getView casts the view found with this id to CircleImageView. The view
     * carrying this id in the row layout has to be a CircleImageView or a subclass, or the cast
     * throws ClassCastException. Its value, 2131296797, is one below id7f09021e's 2131296798.
     */
    public static final int userImage = 2131296797;
    public static final int id7f090371 = 2131297137;
    public static final int id7f090489 = 2131297417;
    public static final int id7f0900f4 = 2131296500;
    public static final int id7f09021e = 2131296798;
    public static final int id7f090372 = 2131297138;
    public static final int id7f0904a4 = 2131297444;
    public static final int id7f090101 = 2131296513;
    public static final int id7f09021f = 2131296799;
    public static final int id7f090373 = 2131297139;
    public static final int id7f0904a6 = 2131297446;
    public static final int id7f090104 = 2131296516;
    public static final int id7f090220 = 2131296800;
    public static final int id7f090374 = 2131297140;
    public static final int id7f0904a7 = 2131297447;
    public static final int id7f09010f = 2131296527;
    public static final int id7f090221 = 2131296801;
    public static final int id7f090376 = 2131297142;
    public static final int id7f0904ae = 2131297454;
    public static final int id7f090115 = 2131296533;
    public static final int id7f090222 = 2131296802;
    public static final int id7f09039a = 2131297178;
    public static final int id7f09011b = 2131296539;
    public static final int id7f090224 = 2131296804;
    public static final int id7f0903b3 = 2131297203;
    public static final int id7f09011c = 2131296540;
    public static final int id7f090225 = 2131296805;
    public static final int id7f0903b4 = 2131297204;
    public static final int id7f09011e = 2131296542;
    public static final int id7f090226 = 2131296806;
    public static final int id7f0903c5 = 2131297221;
}
