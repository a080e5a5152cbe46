/*
 * Holds named menu indicator values as strings, together with their running total, and notifies
 * observers only when something actually changes. Every change recomputes the total from all
 * values, so each stored value must parse as an int or recalcCount throws NumberFormatException.
 */
package com.obberix.application.models;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class MainMenu extends Observable {

    private static MainMenu instance;

    /**
     * Maps an indicator key to its value as a decimal string.
     */
    private HashMap<String, String> indicators = new HashMap<>();

    /**
     * Sum of all indicator values, kept current by recalcCount after each change.
     */
    private int count;

    public static synchronized MainMenu getInstance() {
        if (instance == null) {
            instance = new MainMenu();
        }
        return instance;
    }

    /**
     * Example: {a=1} against {a=2} has the same size, but a differs, so the result is true.
     * Identical maps give false.
     */
    private boolean isChanged(HashMap<String, String> indicatorsNew) {
        // Changed if the size or any entry differs
        if (indicators.size() != indicatorsNew.size()) {
            return true;
        } else {
            for (Map.Entry<String, String> entry : indicatorsNew.entrySet()) {
                String key = entry.getKey();
                if (!indicators.containsKey(key) || !indicators.get(key).equals(entry.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void recalcCount() {
        // Calc amount of all indicators
        count = 0;
        for (Map.Entry<String, String> entry : indicators.entrySet()) {
            // For example, {mail=2, news=3} gives 5.
            count += Integer.parseInt(entry.getValue());
        }
    }

    /**
     * An unknown key returns early, so no notification fires.
     */
    public void clearIndicator(String key) {
        if (!indicators.containsKey(key)) {
            return;
        }
        // Clear indicator
        indicators.remove(key);
        recalcCount();
        setChanged();
        notifyObservers();
    }

    /**
     * An already empty map returns early without notifying.
     */
    public void clearIndicators() {
        if (indicators.size() == 0) {
            return;
        }
        // Clear indicators
        indicators.clear();
        recalcCount();
        setChanged();
        notifyObservers();
    }

    /**
     * The total reflects the last change; the values are not parsed again here.
     */
    public int getCount() {
        return count;
    }

    public String getIndicator(String key) {
        if (indicators.containsKey(key)) {
            return indicators.get(key);
        } else {
            return "";
        }
    }

    /**
     * The same value for an existing key does nothing. A new key or a new value is stored, the
     * total is recounted, and observers are notified.
     */
    public void setIndicator(String key, String value) {
        // Do we need to modify + notify and so on?
        if (indicators.containsKey(key)) {
            if (indicators.get(key).equals(value)) {
                return;
            }
        }
        indicators.put(key, value);
        recalcCount();
        // Set new indicators
        setChanged();
        notifyObservers();
    }

    /**
     * The passed map itself is kept, not copied, so later edits the caller makes to it change the
     * indicators without any recount or notification.
     */
    public void setIndicators(HashMap<String, String> indicatorsNew) {
        if (!isChanged(indicatorsNew)) {
            return;
        }
        // Set indicators
        indicators = indicatorsNew;
        recalcCount();
        // Set new indicators
        setChanged();
        notifyObservers();
    }
}
