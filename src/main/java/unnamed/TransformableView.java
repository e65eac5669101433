package unnamed;

import android.graphics.Matrix;

/**
 * An element of ContentLayout: the page's web view or a player placed over it.
 */
public interface TransformableView {

    void bringToFront();

    /** The rotation applied to the element, or null. */
    Matrix getTransformationMatrix();
}
