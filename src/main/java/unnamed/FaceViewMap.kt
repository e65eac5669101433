package unnamed

import android.view.View
import com.google.android.gms.vision.face.Face
import java.util.HashMap

/**
 * Map of detected faces to their Views.
 */
class FaceViewMap : HashMap<Face, View>() {
    
    /**
     * Checks for a face in this map by its id.
     */
    fun containsFaceId(face: Face) = keys.any { it.id == face.id }
    
    /**
     * Convenience method to remove a list of faces from this map.
     */
    fun removeFaces(faces: List<Face>) = faces.forEach { remove(it) }
    
}
