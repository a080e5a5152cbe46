package com.obberix.application.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obberix.application.Base;

import com.google.gson.internal.LinkedTreeMap;

import org.apache.commons.lang3.StringEscapeUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

public class Utils {

    /**
     * Returns false only when a connectivity manager exists and reports no active network or one
     * that is not connected; a null manager, a roaming network or any other connected network
     * gives true.
     */
    public static boolean isConnectedToInternet() {
        ConnectivityManager cm = (ConnectivityManager) Base.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null || !ni.isConnected()) {
                return false;
            } else if (ni.isRoaming()) {
                return true;
            }
        }

        return true;
    }

    /**
     * Returns the nested map only if the value is a LinkedTreeMap. A missing key, a null value or
     * any other type gives null. A null map throws.
     */
    public static Map<String, Object> getMapItem(Map<String, Object> map, String key) {
        Map<String, Object> ret = null;

        if (map.containsKey(key)) {
            Object item = map.get(key);
            // Only Gson's LinkedTreeMap, the map type Gson builds for nested objects when parsing
            // into Object, is accepted; a HashMap stored under the key still yields null.
            if (item instanceof LinkedTreeMap) {
                try {
                    ret = (Map<String, Object>) map.get(key);
                } catch (Exception e) {
                    Base.reportCrash(e);
                }
            }
        }

        return ret;
    }

    public static String escapeJava(String value) {
        return StringEscapeUtils.escapeJava(value);
    }

    /**
     * Emoji shortcodes are swapped in first, then the text is HTML-escaped and parsed back, so
     * markup in the message shows as literal text: "a <b> :wink:" keeps "<b>" visible instead of
     * making bold text. A null data throws on the first replace.
     */
    public static CharSequence escapeMessage(String data) {
        String message = data;
        // Emoji codes are replaced literally, not as regular expressions
        for (Map.Entry<String, String> entry : Emoji.data.entrySet()) {
            // Because HashMap order is unspecified, overlapping codes such as ":sob:cat:" may turn
            // into either the :sob: or the :cat: emoji, depending on which entry is visited first.
            message = message.replace(entry.getKey(), entry.getValue());
        }
        message = Html.escapeHtml(message);
        return Html.fromHtml(message);
    }

    /**
     * Walks the whole window view tree and asks the input method manager to hide the keyboard for
     * each EditText found, using that view's window token.
     */
    public static void hideKeybord(Activity activity) {
        final InputMethodManager imm = (InputMethodManager) activity.getApplicationContext()
                .getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        final View rootView = activity.getWindow().getDecorView().getRootView();
        if (rootView instanceof ViewGroup) {
            hideKeybord((ViewGroup) rootView, imm);
        }
    }

    /**
     * Depth-first recursion into nested groups; an EditText is handled directly and never searched
     * further.
     */
    private static void hideKeybord(ViewGroup group, InputMethodManager imm) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof EditText) {
                imm.hideSoftInputFromWindow(((EditText) v).getWindowToken(), 2);
            } else if (v instanceof ViewGroup) {
                hideKeybord((ViewGroup) v, imm);
            }
        }
    }

    /**
     * Calls a static method on <package>.modules.<module>.models.<class_name> by reflection.
     * Nothing runs unless the given module is an active module. Lookup
     * and invocation failures are reported, not thrown. params must match arguments in count and
     * order.
     */
    public static void runModuleMethod(String module, String class_name, String method,
            Object[] params, Class... arguments) {
        // The module name must equal an entry of Base.getActiveModules() exactly, case included.
        boolean isActive = Arrays.asList(Base.getActiveModules()).contains(module);
        if (!isActive) {
            return;
        }
        Class class_module = null;
        try {
            // With app package name p, module m and class C, the loaded name is
            // p.modules.m.models.C.
            class_module = Class.forName(Base.getInstance().getPackageName() + ".modules."
                    + module + ".models." + class_name);
        } catch (ClassNotFoundException e) {
            Base.reportCrash("No " + module + " module", e);
        }

        if (class_module != null) {
            Method method_push = null;
            try {
                // getDeclaredMethod matches only methods declared in that class itself, of any
                // visibility, whose parameter types equal arguments exactly; inherited methods are
                // not found.
                method_push = class_module.getDeclaredMethod(method, arguments);
            } catch (NoSuchMethodException e) {
                Base.reportCrash("No method " + module + " " + class_name + "::" + method, e);
            }

            if (method_push != null) {
                try {
                    // The target must be static, since it is invoked with no receiver; params is
                    // handed over as the full argument array.
                    method_push.invoke(null, params);
                } catch (IllegalAccessException e) {
                    Base.reportCrash("No access " + module + " " + class_name + "::" + method, e);
                } catch (InvocationTargetException e) {
                    // InvocationTargetException wraps whatever the called method itself threw, so
                    // errors inside module code end up here.
                    Base.reportCrash("No target " + module + " " + class_name + "::" + method, e);
                }
            }
        }
    }

    /**
     * Any non-zero Integer, Float or Double gives true, so 0.5f is true. Strings "1" and "true"
     * give true; other strings go through Boolean.parseBoolean, which ignores case, so "TRUE" is
     * true while "2" and "yes" are false.
     */
    public static boolean toBoolean(Object value) {
        if (value instanceof Integer) {
            return Integer.parseInt(String.valueOf(value)) == 0 ? false : true;
        } else if (value instanceof Float) {
            return Float.parseFloat(String.valueOf(value)) == 0.0f ? false : true;
        } else if (value instanceof Double) {
            return Double.parseDouble(String.valueOf(value)) == 0 ? false : true;
        } else if (value instanceof Boolean) {
            return Boolean.parseBoolean(String.valueOf(value));
        } else if (value instanceof String) {
            Boolean ret = false;
            String string_value = String.valueOf(value);
            if (string_value.equals("1") || string_value.equals("true")) {
                ret = true;
            } else if (string_value.equals("0") || string_value.equals("false")) {
                ret = false;
            } else {
                try {
                    ret = Boolean.parseBoolean(string_value);
                } catch (NumberFormatException e) {
                    ret = false;
                }
            }
            return ret;
        }

        return false;
    }

    /**
     * Strings parse as floats, so "3.7" gives 3.7f and "abc" gives 0; a Long or any other unlisted
     * type also gives 0.
     */
    public static float toFloat(Object value) {
        if (value instanceof Integer) {
            return Integer.parseInt(String.valueOf(value));
        } else if (value instanceof Float) {
            return Float.parseFloat(String.valueOf(value));
        } else if (value instanceof Double) {
            return (float) Double.parseDouble(String.valueOf(value));
        } else if (value instanceof Boolean) {
            return Boolean.parseBoolean(String.valueOf(value)) ? 1.0f : 0.0f;
        } else if (value instanceof String) {
            try {
                return Float.parseFloat(String.valueOf(value));
            } catch (NumberFormatException e) {
                return 0.0f;
            }
        }

        return 0.0f;
    }

    /**
     * Float and Double values are cast and so truncate toward zero: 2.9 gives 2 and -2.9 gives -2,
     * while values beyond the int range saturate at Integer.MAX_VALUE or MIN_VALUE. A string like
     * "2.5" fails parseInt and gives 0.
     */
    public static int toInt(Object value) {
        if (value instanceof Integer) {
            return Integer.parseInt(String.valueOf(value));
        } else if (value instanceof Float) {
            return (int) Float.parseFloat(String.valueOf(value));
        } else if (value instanceof Double) {
            return (int) Double.parseDouble(String.valueOf(value));
        } else if (value instanceof Boolean) {
            return Boolean.parseBoolean(String.valueOf(value)) ? 1 : 0;
        } else if (value instanceof String) {
            try {
                return Integer.parseInt(String.valueOf(value));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * A Float widens through its decimal text, so 0.1f becomes 0.1 here rather than
     * 0.10000000149011612.
     */
    public static double toDouble(Object value) {
        if (value instanceof Integer) {
            return Integer.parseInt(String.valueOf(value));
        } else if (value instanceof Float) {
            return Float.parseFloat(String.valueOf(value));
        } else if (value instanceof Double) {
            return Double.parseDouble(String.valueOf(value));
        } else if (value instanceof Boolean) {
            return Boolean.parseBoolean(String.valueOf(value)) ? 1.0d : 0.0d;
        } else if (value instanceof String) {
            try {
                return Double.parseDouble(String.valueOf(value));
            } catch (NumberFormatException e) {
                return 0.0d;
            }
        }

        return 0.0d;
    }

    /**
     * Only the five listed types are converted, with true giving "true" and 1.0 giving "1.0";
     * null, a Long or any other object gives an empty string.
     */
    public static String toString(Object value) {
        if (value instanceof String) {
            return String.valueOf(value);
        } else if (value instanceof Integer) {
            return String.valueOf(value);
        } else if (value instanceof Float) {
            return String.valueOf(value);
        } else if (value instanceof Double) {
            return String.valueOf(value);
        } else if (value instanceof Boolean) {
            return String.valueOf(value);
        }

        return "";
    }
}
