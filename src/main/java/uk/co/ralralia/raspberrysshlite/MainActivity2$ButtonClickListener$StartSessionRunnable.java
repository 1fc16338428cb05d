/*
 * SSH task for a tap that needed no confirmation. It calls runSshCommand on a worker thread with
 * the port chosen by ButtonClickListener and the progress bar id captured at construction.
 */
package uk.co.ralralia.raspberrysshlite;

class MainActivity2$ButtonClickListener$StartSessionRunnable implements Runnable {
    private final MainActivity2$ButtonClickListener listener;
    private final Integer port;
    private final Integer buttonNumber;
    private final Integer progressBarId;

    MainActivity2$ButtonClickListener$StartSessionRunnable(MainActivity2$ButtonClickListener listener, Integer port, Integer buttonNumber) {
        this.listener = listener;
        this.port = port;
        this.buttonNumber = buttonNumber;
        // Copied here because the click handler sets progressBarId just before creating this
        // object, and a later tap may change it before run() starts.
        this.progressBarId = listener.mainActivity.progressBarId;
    }

    @Override
    public void run() {
        // Override mode takes the connection details from index 0 but the command and output flag
        // from the tapped button's index.
        if (listener.mainActivity.overrideMode) {
            listener.mainActivity.runSshCommand(listener.mainActivity.pingIps.get(0), port, listener.mainActivity.usernames.get(0), listener.mainActivity.passwords.get(0), listener.mainActivity.useSshKeyFlags.get(0), listener.mainActivity.rsaKeyPaths.get(0), listener.mainActivity.commands.get(buttonNumber - 1), listener.mainActivity.showOutputFlags.get(buttonNumber - 1), progressBarId);
        } else {
            listener.mainActivity.runSshCommand(listener.mainActivity.pingIps.get(buttonNumber - 1), port, listener.mainActivity.usernames.get(buttonNumber - 1), listener.mainActivity.passwords.get(buttonNumber - 1), listener.mainActivity.useSshKeyFlags.get(buttonNumber - 1), listener.mainActivity.rsaKeyPaths.get(buttonNumber - 1), listener.mainActivity.commands.get(buttonNumber - 1), listener.mainActivity.showOutputFlags.get(buttonNumber - 1), progressBarId);
        }
    }
}
