package com.telmevan.telmevan.utils;

import com.telmevan.telmevan.model.Opponent;

public class NamesHelper {
    private static final String[] MALE_NAMES = {"James", "Liam", "Noah", "Lucas", "Daniel", "Oliver", "Samuel", "Henry"};
    private static final String[] FEMALE_NAMES = {"Emma", "Olivia", "Sophia", "Mia", "Charlotte", "Amelia", "Grace", "Ella"};
    private static final String[] LAST_NAMES = {"Smith", "Jones", "Brown", "Miller", "Wilson", "Taylor", "Clark", "Walker"};

    /**
     * The part before the first space, or the whole name when it has none.
     */
    public static String getFirstName(String fullName) {
        int space = fullName.indexOf(' ');
        return space == -1 ? fullName : fullName.substring(0, space);
    }

    /**
     * A random "First Last" name fitting the gender.
     */
    public static String getRandomName(Opponent.Gender gender) {
        String[] firstNames = gender == Opponent.Gender.FEMALE ? FEMALE_NAMES : MALE_NAMES;
        return firstNames[Utils.randInt(0, firstNames.length - 1)] + " "
                + LAST_NAMES[Utils.randInt(0, LAST_NAMES.length - 1)];
    }
}
