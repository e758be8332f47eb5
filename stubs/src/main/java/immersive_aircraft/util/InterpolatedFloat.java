// Stand-in for Immersive Aircraft's immersive_aircraft.util.InterpolatedFloat: a value that moves toward each update's
// target by 1/steps of the gap.
package immersive_aircraft.util;

public class InterpolatedFloat {
    private float steps;
    private float value;

    public InterpolatedFloat(float steps) {
        this.steps = steps;
    }

    public void setSteps(float steps) {
        this.steps = steps;
    }

    public void update(float target) {
        value += (target - value) / steps;
    }

    public float getSmooth() {
        return value;
    }
}
