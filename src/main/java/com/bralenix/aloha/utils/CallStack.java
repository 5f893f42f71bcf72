/*
 * Reads the current thread's stack trace to describe who called into this utility. One method
 * returns the class, method and line of the first frame outside the utility's own package,
 * optionally climbing further caller classes. Another returns recent frames as text, and a third
 * prints them as an indented call history. Each method takes a fresh stack trace, so results
 * depend on the depth from which it is called.
 */
package com.bralenix.aloha.utils;

public interface CallStack {
    public static String[] getClasseEtMethode() {
        return getClasseEtMethode(CallStack.class);
    }

    public static String[] getClasseEtMethode(Class<?> ou) {
        return getClasseEtMethode(ou, 0);
    }

    public static String[] getClasseEtMethode(int ascendance) {
        return getClasseEtMethode(CallStack.class, ascendance);
    }

    public static String[] getClasseEtMethode(Class<?> ou, int ascendance) {
        StackTraceElement[] stacktrace  = Thread.currentThread().getStackTrace();
        String classeEnCours;
        int indiceAppel = 1;

        //initialisations des variables
        String classeNameIci = stacktrace[1].getClassName();
        // The prefix keeps its trailing dot, e.g. "com.bralenix.aloha.utils.", so frames of any
        // class in that package are skipped, including the overloads calling one another.
        String packageEnCours = classeNameIci.substring(0, classeNameIci.lastIndexOf('.') + 1);

        //on passe les classes de package en cours
        do {
            // The bound stops at the last frame even if it is still in the package, so the index
            // never passes the array end.
            indiceAppel ++;
        } while ((indiceAppel < stacktrace.length - 1) && stacktrace[indiceAppel].getClassName().startsWith(packageEnCours));

        //on passe les classes d'ascendance
        for (int ii = 0; ii < ascendance; ii++){
            // Each ascendance level skips a whole run of consecutive frames of one class; e.g.
            // ascendance 1 moves past the caller's class to the next class up.
            classeEnCours = stacktrace[indiceAppel].getClassName();
            do {
                indiceAppel ++;
            } while ((indiceAppel < stacktrace.length - 1) && stacktrace[indiceAppel].getClassName().equals(classeEnCours));
        }

        return new String[]{stacktrace[indiceAppel].getClassName(), stacktrace[indiceAppel].getMethodName(), ""+ stacktrace[indiceAppel].getLineNumber()};
    }

    public static String[] getAppels(int profondeur) {
        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
        // Frame 0 is skipped, so profondeur 99 on a 30-frame stack yields 29 entries.
        int limite = Math.min(stacktrace.length, profondeur + 1);
        String[] appels = new String[limite - 1];
        int indiceAppel = 1;

        while ((indiceAppel < limite) ) {
            try {
                appels[indiceAppel - 1] = stacktrace[indiceAppel].getClassName() + "." + stacktrace[indiceAppel].getMethodName() + "  : l." + stacktrace[indiceAppel].getLineNumber();
                indiceAppel++;
            } catch (Exception e) {
                break;
            }
        }
        return appels;
    }

    public static void afficheHistoriqueAppels() {
        String[] appels = CallStack.getAppels(99);
        String appel;
        String decal = "";

        System.out.println("--------------------------------------------");
        // Walks from the outermost frame inward and stops at the first CallStack frame, so the
        // utility's own frames are not printed. Platform frames are dropped, and each printed call
        // is indented two more spaces.
        for (int ii = appels.length - 1; ii >= 0; ii --) {
            appel = appels[ii];
            if ( appel.startsWith("com.bralenix.aloha.utils.CallStack")) {
                break;
            }
            if (!appel.startsWith("com.android.internal") && !appel.startsWith("android.") && !appel.startsWith("androidx.")) {
                System.out.println(decal + appel);
                decal += "  ";
            }
        }
        System.out.println("--------------------------------------------");
    }
}
