/*
 * Holds a shared lookup table from colon-wrapped shortcodes to emoji text, filled once when the
 * class is first loaded. Utils.escapeMessage walks every entry and replaces each key literally
 * inside a message before HTML escaping. The map is a public static non-final HashMap, so any code
 * can read or change it at runtime, and its iteration order is not the order of the put calls.
 */
package com.obberix.application.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Only the static table is used; being final, the class cannot be extended.
 */
public final class Emoji {

    /**
     * Double-brace initialization: the outer braces declare an anonymous HashMap subclass and the
     * inner block runs every put once during class loading. Each key starts and ends with a colon
     * and has no colon inside, so no key occurs inside a longer key; :pig: is not found within
     * :pig_nose:.
     */
    public static Map<String, String> data = new HashMap<String, String>() {
        {
            // A high and a low surrogate escape written together form one code point, so a value
            // like this is two Java chars long yet shows as one symbol.
            put(":+1:", "\uD83D\uDC4D");
            put(":angry:", "\uD83D\uDE20");
            put(":anguished:", "\uD83D\uDE27");
            put(":astonished:", "\uD83D\uDE32");
            put(":blush:", "\uD83D\uDE0A");
            put(":cold_sweat:", "\uD83D\uDE13");
            put(":confounded:", "\uD83D\uDE16");
            put(":confused:", "\uD83D\uDE15");
            put(":cry:", "\uD83D\uDE22\uFE0F");
            put(":disappointed:", "\uD83D\uDE1E\uFE0F");
            put(":disappointed_relieved:", "\uD83D\uDE25");
            put(":fearful:", "\uD83D\uDE28");
            put(":flushed:", "\uD83D\uDE33");
            put(":frowning:", "\u2639\uFE0F");
            put(":dizzy_face:", "\uD83D\uDE35");
            // Several keys share one value, as :grin: and :grinning: do here and :cold_sweat: and
            // :sweat: do below; lookup only goes from key to value, so shared values cause no
            // clash.
            put(":grin:", "\uD83D\uDE00");
            put(":grinning:", "\uD83D\uDE00");
            put(":heart:", "\u2764\uFE0F");
            put(":heart_eyes:", "\uD83D\uDE0D");
            put(":imp:", "\uD83D\uDC7F");
            put(":kiss:", "\uD83D\uDC8B\uFE0F");
            put(":kissing:", "\uD83D\uDE17");
            put(":kissing_closed_eyes:", "\uD83D\uDE1A\uFE0F");
            put(":kissing_heart:", "\uD83D\uDE18");
            put(":kissing_smiling_eyes:", "\uD83D\uDE19");
            put(":joy:", "\uD83D\uDE02");
            put(":mask:", "\uD83D\uDE37");
            put(":mouse:", "\uD83D\uDC2D");
            put(":neutral_face:", "\uD83D\uDE10");
            put(":ok_hand:", "\uD83D\uDC4C");
            put(":pensive:", "\uD83D\uDE14\uFE0F");
            put(":persevere:", "\uD83D\uDE23");
            put(":rage:", "\uD83D\uDE21\uFE0F");
            put(":relaxed:", "\u263A\uFE0F");
            put(":relieved:", "\uD83D\uDE0C");
            put(":satisfied:", "\uD83D\uDE06");
            put(":scream:", "\uD83D\uDE31\uFE0F");
            put(":see_no_evil:", "\uD83D\uDE48");
            put(":sleeping:", "\uD83D\uDE34");
            put(":sleepy:", "\uD83D\uDE2A");
            // :smile:, :smiley: and :relaxed: all map to the same two-char value.
            put(":smile:", "\u263A\uFE0F");
            put(":smiley:", "\u263A\uFE0F");
            put(":smiling_imp:", "\uD83D\uDE08");
            put(":smirk:", "\uD83D\uDE0F\uFE0F");
            put(":sob:", "\uD83D\uDE2D\uFE0F");
            put(":speak_no_evil:", "\uD83D\uDE4A");
            put(":stuck_out_tongue:", "\uD83D\uDE1B");
            put(":stuck_out_tongue_closed_eyes:", "\uD83D\uDE1D\uFE0F");
            put(":stuck_out_tongue_winking_eye:", "\uD83D\uDE1C");
            put(":sunglasses:", "\uD83D\uDE0E");
            put(":sweat:", "\uD83D\uDE13");
            put(":sweat_smile:", "\uD83D\uDE05\uFE0F");
            put(":tired_face:", "\uD83D\uDE2B");
            put(":triumph:", "\uD83D\uDE24");
            put(":unamused:", "\uD83D\uDE12\uFE0F");
            put(":weary:", "\uD83D\uDE29");
            put(":wink:", "\uD83D\uDE09");
            put(":worried:", "\uD83D\uDE1F");
            put(":yum:", "\uD83D\uDE0B");
            put(":dog:", "\uD83D\uDC36");
            put(":wolf:", "\uD83D\uDC3A");
            put(":cat:", "\uD83D\uDC31");
            put(":hamster:", "\uD83D\uDC39");
            put(":rabbit:", "\uD83D\uDC30");
            put(":frog:", "\uD83D\uDC38");
            put(":tiger:", "\uD83D\uDC2F");
            put(":koala:", "\uD83D\uDC28");
            put(":bear:", "\uD83D\uDC3B");
            put(":pig:", "\uD83D\uDC37");
            put(":pig_nose:", "\uD83D\uDC3D");
            put(":cow:", "\uD83D\uDC2E");
            put(":boar:", "\uD83D\uDC17");
            put(":monkey_face:", "\uD83D\uDC35");
            put(":monkey:", "\uD83D\uDC12");
            put(":horse:", "\uD83D\uDC34");
            put(":sheep:", "\uD83D\uDC11");
            put(":elephant:", "\uD83D\uDC18");
            put(":panda_face:", "\uD83D\uDC3C");
            put(":penguin:", "\uD83D\uDC27");
            put(":bird:", "\uD83D\uDC26");
            put(":baby_chick:", "\uD83D\uDC24");
            put(":hatching_chick:", "\uD83D\uDC23");
            put(":chicken:", "\uD83D\uDC14");
            put(":snake:", "\uD83D\uDC0D");
            put(":turtle:", "\uD83D\uDC22");
            put(":bug:", "\uD83D\uDC1B");
            put(":bee:", "\uD83D\uDC1D");
            put(":ant:", "\uD83D\uDC1C");
            put(":beetle:", "\uD83D\uDC1E");
            put(":snail:", "\uD83D\uDC0C");
            put(":octopus:", "\uD83D\uDC19");
            put(":shell:", "\uD83D\uDC1A");
            put(":tropical_fish:", "\uD83D\uDC20");
            put(":fish:", "\uD83D\uDC1F");
            put(":dolphin:", "\uD83D\uDC2C");
            // Numbered keys such as :whale2:, :dog2: or :mouse2: are distinct strings with their
            // own values, not aliases of the unnumbered keys.
            put(":whale2:", "\uD83D\uDC0B");
            put(":whale:", "\uD83D\uDC33");
            put(":cow2:", "\uD83D\uDC04");
            put(":ram:", "\uD83D\uDC0F");
            put(":rat:", "\uD83D\uDC00");
            put(":water_buffalo:", "\uD83D\uDC03");
            put(":tiger2:", "\uD83D\uDC05");
            put(":rabbit2:", "\uD83D\uDC07");
            put(":dragon:", "\uD83D\uDC09");
            put(":racehorse:", "\uD83D\uDC0E");
            put(":goat:", "\uD83D\uDC10");
            put(":rooster:", "\uD83D\uDC13");
            put(":dog2:", "\uD83D\uDC15");
            put(":pig2:", "\uD83D\uDC16");
            put(":mouse2:", "\uD83D\uDC01");
            put(":ox:", "\uD83D\uDC02");
            put(":dragon_face:", "\uD83D\uDC32");
            put(":blowfish:", "\uD83D\uDC21");
            put(":crocodile:", "\uD83D\uDC0A");
            // A key put twice would keep only the later value, since a HashMap holds one value per
            // key.
            put(":camel:", "\uD83D\uDC2A");
        }
    };
}
