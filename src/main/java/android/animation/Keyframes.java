package android.animation;

import java.util.List;

import org.robolectric.internal.bytecode.InstrumentedInterface;

@SuppressWarnings("ALL")
interface Keyframes extends Cloneable, InstrumentedInterface {

    /**
     * Sets the TypeEvaluator to be used when calculating animated values.
     *
     * @param evaluator The TypeEvaluator to be used to calculate animated values.
     */
    void setEvaluator(TypeEvaluator evaluator);

    Class getType();

    Object getValue(float fraction);

    /**
     * Implementations cache values derived from their keyframes; call this after changing them.
     */
    void invalidateCache();

    List<Keyframe> getKeyframes();

    Keyframes clone();

    interface FloatKeyframes extends Keyframes, InstrumentedInterface {
        float getFloatValue(float fraction);
    }

    interface IntKeyframes extends Keyframes, InstrumentedInterface {
        /**
         * Primitive form of getValue that returns int without boxing.
         */
        int getIntValue(float fraction);
    }
}
