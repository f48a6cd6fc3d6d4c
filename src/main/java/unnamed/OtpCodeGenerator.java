package unnamed;

/**
 * The TOTP time-step counter: time is cut into steps of timeStep seconds, and the step number is
 * the counter value an OTP code is made from. The countdown timers read the step length from here.
 */
public class OtpCodeGenerator {

    // Length of one step in seconds (30 for the usual TOTP apps).
    private final long timeStep;

    public OtpCodeGenerator(long timeStepSeconds) {
        this.timeStep = timeStepSeconds;
    }

    public long getTimeStep() {
        return timeStep;
    }

    // The step number at the given time in seconds since the epoch.
    public long getValueAtTime(long timeSeconds) {
        return timeSeconds / timeStep;
    }
}
