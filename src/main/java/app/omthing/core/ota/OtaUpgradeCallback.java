/*
 * Connects OtaUpgrader to the screen. Every command restarts a response timer before it is written
 * through the bound service, and progress, errors and stops become handler messages handled on the
 * main thread.
 */
package app.omthing.core.ota;

/**
 * Carries the upgrader's commands to the headset and its results to the screen's handler.
 */
public class OtaUpgradeCallback implements OtaUpgrader.Callback {
    /** Without an answer in this time, message 7 stops the upgrade. */
    public static final long RESPONSE_TIMEOUT = 10000L;
    public final BaseOtaActivity activity;

    public OtaUpgradeCallback(BaseOtaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void sendCommand(byte[] data) {
        // Removing the pending timeout first keeps only one message 7 queued, so each command gets
        // a fresh 10 s. The timer is armed even when no service is bound.
        activity.handler.removeMessages(7);
        activity.handler.sendEmptyMessageDelayed(7, RESPONSE_TIMEOUT);
        if (activity.service != null) {
            activity.service.send(data);
        }
    }

    @Override
    public void updateProgress(int percent) {
        // The percent travels boxed as the message's obj; for example, 42 arrives as Integer 42.
        activity.handler.obtainMessage(5, percent).sendToTarget();
    }

    @Override
    public void onError(String text) {
        activity.handler.obtainMessage(1, text).sendToTarget();
    }

    @Override
    public void stopUpgrade() {
        activity.sendHandlerMessage(2);
    }
}
