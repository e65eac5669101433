package unnamed;

/**
 * One step of a rotation (Rotation.rotate runs them in order).
 */
public interface RotationAction
{
    void apply();
}
