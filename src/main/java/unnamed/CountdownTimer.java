package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.meltera.idp4.otputils.TotpClock;

/**
 * Ticks on the main thread every period ms with the milliseconds elapsed in the current TOTP step
 * (0 up to step length), so the OTP progress bars can follow it; onFinish is called each time a
 * step ends and the codes change.
 */
public class CountdownTimer {

    public interface TickListener {
        void onTick(long elapsedMillis);

        void onFinish();
    }

    private final OtpCodeGenerator counter;
    private final TotpClock clock;
    // Delay before the first tick, and the time between ticks, in ms.
    private final long delay;
    private final long period;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TickListener listener;
    private long lastStep = -1;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long now = clock.currentTimeMillis();
            long stepMillis = counter.getTimeStep() * 1000;
            long step = counter.getValueAtTime(now / 1000);
            if (listener != null) {
                if (lastStep != -1 && step != lastStep) {
                    listener.onFinish();
                }
                listener.onTick(now % stepMillis);
            }
            lastStep = step;
            handler.postDelayed(this, period);
        }
    };

    public CountdownTimer(OtpCodeGenerator counter, TotpClock clock, long delay, long period) {
        this.counter = counter;
        this.clock = clock;
        this.delay = delay;
        this.period = period;
    }

    public void setTickListener(TickListener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        handler.postDelayed(tick, delay);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
