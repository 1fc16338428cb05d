/*
 * Shows a license and change-log dialog once per app version. showEula reads the installed
 * package's version and builds a preference key from the version code. Only when that key is not
 * yet set to true does it build an AlertDialog with the long message. Accepting writes the key to
 * the preferences returned by AppPreferences and closes the dialog. Cancelling finishes the
 * hosting activity without writing anything, so the dialog comes back on the next call. The
 * activity given to the constructor supplies the package manager, string resources, preferences
 * and the window the dialog attaches to.
 */
package app.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import preferences.AppPreferences;
import uk.co.ralralia.raspberrysshlite.R;

/**
 * Holds no state beyond the hosting activity and the key prefix. Each showEula call rereads the
 * version and the preferences, so a new instance behaves the same as a reused one.
 */
public class EulaDialog {

    /**
     * Owning activity. It is also finished when the user cancels, so it must be the screen that
     * should close when the license is refused.
     */
    private Activity activity;
    /**
     * Prefix of the acceptance key. Changing it makes every stored acceptance unreachable, so
     * every user would see the dialog again.
     */
    private String eulaKeyPrefix = "eula_";

    public EulaDialog(Activity context) {
        activity = context;
    }

    /**
     * Looks up this app's own package by its own name. GET_ACTIVITIES adds activity details to the
     * result, though showEula reads only versionCode and versionName.
     */
    private PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is only printed, and null is handed back to the caller.
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Returns right after show(), because the dialog does not block. Acceptance is recorded later
     * in the button callback, not by the time this method returns.
     */
    public void showEula() {
        PackageInfo versionInfo = getPackageInfo();
        // Acceptance is tracked per version code: versionCode 42 gives the key "eula_42". A build
        // with a new version code finds no stored flag and shows the dialog again, even if an
        // older version was accepted. Declared final because the anonymous accept listener
        // captures it.
        final String key = eulaKeyPrefix + versionInfo.versionCode;
        // Final for the same capture reason; the accept handler writes into this same preferences
        // object.
        final SharedPreferences prefs = AppPreferences.getPreferences(activity);
        // A missing key reads as false, which is the first-run case that shows the dialog.
        if (!prefs.getBoolean(key, false)) {

            // Joins the app_name resource with the package's versionName; a versionName of "6.0"
            // gives the app name followed by " v6.0".
            final String title = activity.getString(R.string.app_name) + " v" + versionInfo.versionName;

            // The message is plain text broken with \n, not HTML. Change-log entries are listed
            // newest first, above the license text.
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage("\n" +
                            "Change Log\n" +
                            "\n" +
                            "v6 Updated SSH Library.\n" +
                            "v5.9 Beta Release Only.\n" +
                            "v5.8 Added copy option to output, Fixed issue with resolution crashing some phones and updated target to Android 13.\n" +
                            "v5.7 Skipped.\n" +
                            "v5.6 Fixed issue with Widgets execution on Android 12.\n" +
                            "v5.5 Added support for more cryptographic key types including ed25519.\n" +
                            "v5.4 Fixed issue with WOL port number resetting and Timer crash.\n" +
                            "v5.3 Added check so that existing save files are not overwritten. Addition of multi-select/delete buttons. Change WOL Port. MAC address format flexibility added. Theme and design overhaul. Addition of FAQs. Small bug fixes. 48 hour full functionality for trial version.\n" +
                            "v5.1 Bug fix with file management for earlier versions of Android. WOL tweak plus password length increased to 100.\n" +
                            "v5 New menu icons, new menu option to enable import and export of files for Android 10 and 11 for file management, updated help and warning message when loading saved configs.\n" +
                            "v4.8 Bug fix to WOL hint and help.\n" +
                            "v4.7 Bug fix with output display text size.\n" +
                            "v4.6 GUI updates, multi button add, command delivery notification, WOL option, themes, quick load configs, button images, labels, additional status bars, new file picker approach, cleaned up icons and general bug fixes.\n" +
                            "v4.5 Help file updates. Updated SSH key tips. Added execute button confirmation feature. Save file bug fix.  \n" +
                            "v4.3 Fixed issue with app after restoring via Google backup. Added option to increase or decrease number of buttons per row and made button colour chooser more user friendly. Added the ability to have separate host and display names for ICMP monitoring. Changed widget display to seperate the executed command from the output. Fixed issue with cloning buttons and copying button colour. Added two new square button types.\n" +
                            "\n" +
                            "\n" +
                            "End-User License Agreement\n" +
                            "\n" +
                            "This End-User License Agreement (EULA) is a legal agreement between you (either an individual or a single entity) and the mentioned author (Jordan Sample) of this Software for the software product identified above, which includes computer software and may include associated media, printed materials, and “online” or electronic documentation (“SOFTWARE PRODUCT”).\n" +
                            "\n" +
                            "By installing, copying, or otherwise using the SOFTWARE PRODUCT, you agree to be bounded by the terms of this EULA.\n" +
                            "If you do not agree to the terms of this EULA, do not install or use the SOFTWARE PRODUCT.\n" +
                            "\n" +
                            "SOFTWARE PRODUCT LICENSE\n" +
                            "a) Raspberry SSH is being distributed as Software for personal, non-profit organization and educational purpose.\n" +
                            "\n" +
                            "1. GRANT OF LICENSE. This EULA grants you the following rights: " +
                            "Installation and Use. You may install and use this product as per the market place terms and conditions.\n" +
                            "\n" +
                            "Reproduction and Distribution. You may not reproduce and distribute the SOFTWARE PRODUCT in any form or by any method.\n" +
                            "\n" +
                            "2. DESCRIPTION OF OTHER RIGHTS AND LIMITATIONS.\n" +
                            "Limitations on Reverse Engineering, Decompilation, Disassembly and change (add,delete or modify) of the resources in the compiled assembly. You may not reverse engineer, decompile, or disassemble the SOFTWARE PRODUCT, except and only to the extent that such activity is expressly permitted by applicable law notwithstanding this limitation.\n" +
                            "\n" +
                            "Update and Maintenance\n" +
                            "Upgrades and continued development are at the authors discretion and no guarantees of future updates, maintenance packages or bug fixes are included or should be assumed. \n" +
                            "\n" +
                            "Separation of Components.\n" +
                            "The SOFTWARE PRODUCT is licensed as a single product. Its component parts may not be separated for use on more than one computer.\n" +
                            "\n" +
                            "Termination.\n" +
                            "Without prejudice to any other rights, the Author of this Software may terminate this EULA if you fail to comply with the terms and conditions of this EULA. In such event, you must destroy all copies of the SOFTWARE PRODUCT and all of its component parts.\n" +
                            "\n" +
                            "3. COPYRIGHT.\n" +
                            "All title and copyrights in and to the SOFTWARE PRODUCT (including but not limited to any images, code, and examples incorporated into the SOFTWARE PRODUCT), the accompanying printed materials, and any copies of the SOFTWARE PRODUCT are owned by the Author of this Software. The SOFTWARE PRODUCT is protected by copyright laws and international treaty provisions. Therefore, you must treat the SOFTWARE PRODUCT like any other copyrighted material. The licensed users can use all functions in the SOFTWARE PRODUCT.\n" +
                            "\n" +
                            "LIMITED WARRANTY\n" +
                            "\n" +
                            "NO WARRANTIES.\n" +
                            "The Author of this Software expressly disclaims any warranty for the SOFTWARE PRODUCT. The SOFTWARE PRODUCT and any related documentation is provided “as is” without warranty of any kind, either express or implied, including, without limitation, the implied warranties or merchantability, fitness for a particular purpose, or noninfringement. The entire risk arising out of use or performance of the SOFTWARE PRODUCT remains with you.\n" +
                            "\n" +
                            "NO LIABILITY FOR DAMAGES.\n" +
                            "In no event shall the author of this Software be liable for any special, consequential, incidental or indirect damages whatsoever (including, without limitation, damages for loss of business profits, business interruption, loss of business information, or any other pecuniary loss) arising out of the use of or inability to use this product, even if the Author of this Software is aware of the possibility of such damages and known defects.\n" +
                            "\n" +
                            "\n" +
                            "This project uses JCraft JSch licensed under a BSD-style license\n" +
                            "Copyright (c) 2002-2014 Taro Example, JCraft,Inc. All rights reserved.\n" +
                            "\n" +
                            "THIS SOFTWARE IS PROVIDED ``AS IS'' AND ANY EXPRESSED OR IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED. IN NO EVENT SHALL JCRAFT, INC. OR ANY CONTRIBUTORS TO THIS SOFTWARE BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.\n" +
                            "\n" +
                            "\n" +
                            "")
                    .setPositiveButton("I Accept", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // commit() writes the flag synchronously before the dialog is
                            // dismissed, so any later showEula call for this version code finds it
                            // true and shows nothing.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(key, true);
                            editor.commit();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Refusal closes the activity and stores nothing, so the same dialog
                            // appears the next time showEula runs for this version.
                            activity.finish();
                        }
                    })
                    .create()
                    .show();
        }
    }

}
