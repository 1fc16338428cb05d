/*
 * Wake task for a type-2 button tapped without confirmation, run on its own thread so
 * sendWakeOnLan does not block the UI; it indexes the port, IP and command lists with the
 * one-based button number.
 */
package uk.co.ralralia.raspberrysshlite;

class MainActivity2$ButtonClickListener$ConnectRunnable implements Runnable {
    private final MainActivity2$ButtonClickListener listener;
    private final Integer buttonNumber;

    MainActivity2$ButtonClickListener$ConnectRunnable(MainActivity2$ButtonClickListener listener, Integer buttonNumber) {
        this.listener = listener;
        this.buttonNumber = buttonNumber;
    }

    @Override
    public void run() {
        Integer port;
        try {
            port = Integer.parseInt(listener.mainActivity.ports.get(buttonNumber - 1));
        } catch (NumberFormatException e) {
            // A port string that is not an integer falls back to 9.
            port = 9;
        }
        listener.mainActivity.sendWakeOnLan(listener.mainActivity.pingIps.get(buttonNumber - 1),listener.mainActivity.commands.get(buttonNumber - 1),port);
    }
}
