package unnamed

import com.google.android.gms.vision.face.Face
import java.util.HashMap

/**
 * Map of detected faces to their Views.
 */
class FaceViewMap : HashMap<Face, FaceMarkerView>() {
    
    /**
     * Checks for a face in this map by its id.
     */
    fun containsFaceId(face: Face) = keys.any { it.id == face.id }
    
    /**
     * The view of the face with the same id, or null.
     */
    fun getView(face: Face) = entries.firstOrNull { it.key.id == face.id }?.value
    
    /**
     * Convenience method to remove a list of faces from this map.
     */
    fun removeFaces(faces: List<Face>) = faces.forEach { remove(it) }
    
}
