/*
 * Holds constants and shared settings for a license and trial check: two switches, paired tables
 * of encoded strings, user-facing error messages, and a mutable server host, port and application
 * name. With the switches as declared, isDisabled returns false. isServerConfigured only tests a
 * constant for null.
 */
package com.calvitro.maxreport.project;

public class LicenseChecker{

    public static final String encodedValue = "MTI3LjAuMC4x";

    public static final boolean checkEnabled = true;

    public static final boolean bypassCheck = false;  

    /**
     * Each of the two parallel arrays holds five encoded strings. Their first two entries match,
     * and the two arrays differ from the second entry onward.
     */
    public static final String[] encodedStringsA = new String[]{    
        "PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjZmMzMjAzIyE+PwwLPVNkcW5zdUJpYG9mZEhv",
        "Z24hTW5iYG1PdGxjZHM8IzEjIVJkc3dkc090bGNkczwjMSM/DAshIT1MYHlTZHFuc3VyIXNkcW5z",
        "dVJ1YHVkPCM1NDMwIz8MCyEhISE9c2RxbnN1RWRyYj/J7L3/uLa97bPjy6ax3aK7xuq97bPoxfu0",
        "xcnsvf+4trTFsbPWscbovveirc/ftqm97bPjtLzJ7L3/uLaioD0uc2RxbnN1RWRyYj8MCyEhPS5M",
        "YHlTZHFuc3VyPwwLISE9TGB5U2RxbnN1ck1ocnUuPwwLPS5TZHFuc3VCaWBvZmRIb2duPw=="    
    };

    public static final String[] encodedStringsB = new String[]{
        "PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjZmMzMjAzIyE+PwwLPVNkcW5zdUJpYG9mZEhv",
        "Z24hbW5iYG1PdGxjZHM8IzEjIXJkc3dkc090bGNkczwjMSM/DAshIT1MYHlTZHFuc3VyIXNkcW5z",
        "dVJ1YHVkPCM1NDI4Iz8MCyEhISE9c2RxbnN1RWRyYj94TjM5LnJzYHhKaDk2TU1oeHBkdjJKTjd5",
        "KnQ5Nk1NcXlRcDB5TGt1d1E2SjNyaG5uN3tOMnNkbndOeHg1dVk4eE1kMHlMa3V3UTZKM3Jobnh0",
        "ajw9LnNkcW5zdUVkcmI/DAshIT0uTGB5U2RxbnN1cj8MCyEhPUxgeVNkcW5zdXJNaHJ1Lj8MCz0uU2RxbnN1Qmlgb2ZkSG9nbj8="
    };

    public static final String ipErrorMessage = "Error IP address，trial edition only allow visit use ip address:127.0.0.1 !";

    public static final String classNotFoundMessage = "Error! Can not find class:MaxReportLicense.Dll,please check your system setting path:\n\n or your softdog setup error!";

    public static final String softdogErrorMessage = "Softdog check error:check your softdog setting please,can not find softdog!";

    public static final int limitValue = 0xbe;

    /**
     * These are public, non-final statics, so every caller shares and can overwrite them. They
     * default to a loopback host, port 8080 and an application name.
     */
    public static String serverHost = "127.0.0.1";
    public static String serverPort = "8080";
    public static String appName = "ccsw";
    public static int counter = 0;

    /**
     * Returns true when bypassCheck is set or checkEnabled is cleared. With the constants above,
     * it evaluates to false.
     */
    public static boolean isDisabled() {
        return bypassCheck || !checkEnabled;
    }

    /**
     * Only tests encodedValue for null. Since that field is a non-null final constant, this
     * returns true.
     */
    public static boolean isServerConfigured() {
        return encodedValue != null;
    }

    public static String getBlank() {
        return "";
    }
}
