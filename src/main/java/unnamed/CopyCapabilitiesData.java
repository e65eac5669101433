/*
 * Holds the copy options a device reports as supported, one field per setting: lists of allowed
 * enum values, maps from a mode or source to the choices that depend on it, and numeric ranges for
 * copy count, density, scan resolution and contrast. It has no methods and every field is
 * package-private, so code in the same package fills and reads the fields directly.
 */
package unnamed;

import com.hp.jetadvantage.link.api.copier.CopyAttributes;
import com.hp.jetadvantage.link.api.copier.JobCredentialsAttributes;

import java.util.List;
import java.util.Map;

public class CopyCapabilitiesData {
    List<CopyAttributes.CollateMode> collateModes;
    List<CopyAttributes.CopyPreview> copyPreviews;
    /**
     * Lists the directions allowed for each number-up mode.
     */
    Map<CopyAttributes.NumberUpMode, List<CopyAttributes.NumberUpDirection>> numberUpDirectionsByMode;
    List<CopyAttributes.ColorMode> colorModes;
    List<CopyAttributes.Orientation> orientations;
    List<CopyAttributes.ScanSize> scanSizes;
    List<CopyAttributes.ScaleMode> scaleModes;
    /**
     * Options kept per scan source; scanSourceOptions below is a separate single value.
     */
    Map<CopyAttributes.ScanSource, ValueOptions> scanSourceOptionsMap;
    ValueOptions scanSourceOptions;
    List<CopyAttributes.Duplex> duplexes;
    List<CopyAttributes.TextGraphicsOptimization> textGraphicsOptimizations;
    List<CopyAttributes.BackgroundCleanup> backgroundCleanups;
    List<CopyAttributes.ContrastAdjustment> contrastAdjustments;
    List<CopyAttributes.DarknessAdjustment> darknessAdjustments;
    List<CopyAttributes.JobExecutionMode> jobExecutionModes;
    List<CopyAttributes.SharpnessAdjustment> sharpnessAdjustments;
    List<CopyAttributes.JobAssemblyMode> jobAssemblyModes;
    List<JobCredentialsAttributes.PasswordType> passwordTypes;
    List<CopyAttributes.Duplex> duplexSettings;
    List<CopyAttributes.PaperSize> paperSizes;
    List<CopyAttributes.PaperType> paperTypes;
    List<CopyAttributes.PaperSource> paperSources;
    List<CopyAttributes.ScanSource> scanSources;
    List<CopyAttributes.NumberUpMode> numberUpModes;
    /**
     * Ranges, not lists, because these settings take any number between bounds.
     */
    ValueRange copyCountRange;
    ValueRange copyDensityRange;
    ValueRange scanResolutionRange;
    ValueRange scanContrastRange;
}
