/*
 * Decides whether the Android device looks rooted by running a fixed series of checks: build tags,
 * a fixed APK path, installed package names, then an su file in known directories. isDeviceRooted
 * returns true at the first check that hits, so the later checks, including the package-manager
 * lookups, run only when every earlier one fails. A small shell helper runs a command from the
 * ShellCommand enum and collects the lines it prints to standard output; hasSuBinaryOutput uses it
 * to test whether a lookup for su printed anything.
 */
package app.keys;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class RootDetector {
    /**
     * Package names looked up through the PackageManager; if any one of them is installed,
     * hasSuPackage returns true.
     */
    private static final String[] KNOWN_SU_PACKAGES = {
        "com.noshufou.android.su",
        "com.thirdparty.superuser",
        "eu.chainfire.supersu",
        "com.koushikdutta.superuser",
        "com.zachspong.temprootremovejb",
        "com.ramdroid.appquarantine"
    };

    /**
     * Each entry ends in a slash because hasSuBinary appends "su" directly, so "/system/xbin/"
     * becomes "/system/xbin/su".
     */
    private static final String[] SU_SEARCH_PATHS =
        {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"
        };

    /**
     * The checks short-circuit in this order, so a device whose build tags contain test-keys never
     * reaches the package or file lookups.
     */
    public final static boolean isDeviceRooted(Context context) {
        if (hasTestKeys()) {
            return true;
        }

        if (hasSuperuserApk()) {
            return true;
        }

        if (hasSuPackage(context)) {
            return true;
        }

        if (hasSuBinary()) {
            return true;
        }

        return false;
    }

    /**
     * Looks up every listed package even after a hit; NameNotFoundException marks a package as
     * absent and is swallowed, so the result is true if at least one name resolves.
     */
    private static boolean hasSuPackage(Context context) {
        boolean found = false;
        for (String packageName : KNOWN_SU_PACKAGES) {
            try {
                PackageManager packageManager = context.getPackageManager();
                packageManager.getPackageInfo(packageName, 0);
                found = true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return found;
    }

    /**
     * Traverses the common paths for an SU file
     */
    private static boolean hasSuBinary() {
        final String suBinary = "su";
        for (String path : SU_SEARCH_PATHS) {
            if (new File(path + suBinary).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The null guard makes missing tags read as not rooted; the substring match also counts a tag
     * list such as "release-keys,test-keys".
     */
    private final static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * Any exception from the file check, such as a SecurityException, is swallowed and reported as
     * not found.
     */
    private final static boolean hasSuperuserApk() {
        try {
            return new File("/system/app/Superuser.apk").exists();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Runs {@link ShellCommand#check_su_binary} and reports whether it printed anything.
     */
    private final static boolean hasSuBinaryOutput() {
        ArrayList<String> result = ShellExecutor.runCommand(ShellCommand.check_su_binary);
        // A null result means the process could not be started, and an empty list means it printed
        // nothing; both read as no su found.
        return (result != null && !result.isEmpty());
    }

    /** Execute shell commands */
    private final static class ShellExecutor {
        private ShellExecutor() {
        }

        /**
         * Executes the command.
         */
        public final static ArrayList<String> runCommand(ShellCommand command) {
            ArrayList<String> fullResponse = new ArrayList<>();
            Process localProcess;
            try {
                // exec with an argument array starts the program directly, without a shell, so
                // each argument is passed exactly as given.
                localProcess = Runtime.getRuntime().exec(command.args);
            } catch (Exception e) {
                return null;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
            String line = null;
            try {
                // Reads standard output only, up to end of stream; a read error stops collection
                // and the lines read so far are returned.
                while ((line = in.readLine()) != null) {
                    fullResponse.add(line);
                }
            } catch (Exception ex) {
            }
            return fullResponse;
        }
    }

    /** Represents the different types of shell commands */
    @SuppressWarnings("unused")
    public enum ShellCommand {

        check_su_binary(new String[] {"/system/xbin/which", "su"}),
        system_reboot(new String[] {"/system/bin/su", "-c", "reboot now"});

        /**
         * The program path followed by its arguments, handed unchanged to Runtime.exec.
         */
        public final String[] args;

        ShellCommand(String[] aCommand) {
            args = aCommand;
        }

        /**
         * Throws IllegalArgumentException for a name that matches no constant and
         * NullPointerException for null.
         */
        public static ShellCommand fromName(final String name) {
            return valueOf(ShellCommand.class, name);
        }
    }
}
