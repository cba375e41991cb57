package fidel.com.myrakshak.Utility;

import android.animation.TypeEvaluator;

/**
 * Interpolates each element of the array from its start value to its end value.
 */
public class DoubleArrayEvaluator implements TypeEvaluator<double[]> {

    @Override
    public double[] evaluate(float fraction, double[] startValue, double[] endValue) {
        double[] value = new double[startValue.length];
        for (int i = 0; i < value.length; i++) {
            value[i] = startValue[i] + fraction * (endValue[i] - startValue[i]);
        }
        return value;
    }
}
