/*
 * Read-only view over a CopyCapabilitiesData held in the public capabilities field, which
 * CopyletClient.getCapabilities fills by Gson deserialization of the service's JSON reply. List
 * and number-up getters wrap the stored collection in an unmodifiable view, so callers see later
 * changes to the data but cannot change it through that view. Range and option getters and
 * getScaleValuesBySource hand back the stored object itself. Every getter reads capabilities
 * directly, so it must be set before any call.
 */
package unnamed;

import com.hp.jetadvantage.link.api.copier.CopyAttributes;
import com.hp.jetadvantage.link.api.copier.JobCredentialsAttributes;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CopyCapabilities {
    /**
     * Filled by Gson from the reply's JSON; on an instance built with the constructor it stays
     * null, and then every getter throws NullPointerException.
     */
    public CopyCapabilitiesData capabilities;

    /**
     * Collections.unmodifiableMap throws NullPointerException if the data has no
     * numberUpDirectionsByMode, so the JSON must carry it; the direction lists inside the map are
     * not wrapped.
     */
    public Map<CopyAttributes.NumberUpMode, List<CopyAttributes.NumberUpDirection>> getNumberUpDirectionsByMode() {
        return Collections.unmodifiableMap(capabilities.numberUpDirectionsByMode);
    }

    public List<JobCredentialsAttributes.PasswordType> getPasswordTypes(){
        return Collections.unmodifiableList(capabilities.passwordTypes);
    }

    // ColorMode
    public List<CopyAttributes.ColorMode> getColorModes(){
        return Collections.unmodifiableList(capabilities.colorModes);
    }
    // Orientation
    public List<CopyAttributes.Orientation> getOrientations(){
        return Collections.unmodifiableList(capabilities.orientations);
    }
    // DuplexMode
    public List<CopyAttributes.Duplex> getDuplexTypes(){
        return Collections.unmodifiableList(capabilities.duplexes);
    }
    // ScanSizes
    public List<CopyAttributes.ScanSize> getScanSizes(){
        return Collections.unmodifiableList(capabilities.scanSizes);
    }
    // getPrimaryRange
    public ValueRange getPrimaryRange(){
        return capabilities.copyDensityRange;
    }
    //getSecondaryRange
    public ValueRange getSecondaryRange(){
        return capabilities.copyCountRange;
    }

    /**
     * Get the available source values.
     *
     * @return an unmodifiable list of sources; the list is never {@code null}
     */
    public List<CopyAttributes.ScanSource> getScanSources() {
        // Collections.unmodifiableList rejects null, so a list is returned only when the JSON
        // supplied scanSources; if that field is absent this throws NullPointerException instead
        // of returning.
        return Collections.unmodifiableList(capabilities.scanSources);
    }

    // CopyPreviews
    public List<CopyAttributes.CopyPreview> getCopyPreviews(){
        return Collections.unmodifiableList(capabilities.copyPreviews);
    }
    // BackGroundCleanups
    public List<CopyAttributes.BackgroundCleanup> getBackgroundCleanups(){
        return Collections.unmodifiableList(capabilities.backgroundCleanups);
    }
    //getContrastAdjustments
    public List<CopyAttributes.ContrastAdjustment> getContrastAdjustments(){
        return Collections.unmodifiableList(capabilities.contrastAdjustments);
    }
    //getDarknessAdjustments
    public List<CopyAttributes.DarknessAdjustment> getDarknessAdjustments(){
        return Collections.unmodifiableList(capabilities.darknessAdjustments);
    }
    //getSharpnessAdjustments
    public List<CopyAttributes.SharpnessAdjustment> getSharpnessAdjustments(){
        return Collections.unmodifiableList(capabilities.sharpnessAdjustments);
    }

    /**
     * Gets the available duplex modes
     */
    public List<CopyAttributes.Duplex> getDuplexOptions() {
        return Collections.unmodifiableList(capabilities.duplexSettings);
    }
    public List<CopyAttributes.PaperSize> getPaperSizes(){
        return Collections.unmodifiableList(capabilities.paperSizes);
    }
    /**
     * Gets the available range of copies
     */
    public ValueRange getCopiesRange(){
        // Returns the stored scanResolutionRange object unwrapped, not a copy.
        return capabilities.scanResolutionRange;
    }
    /**
     * Gets the available range of margins
     */
    public ValueRange getMarginsRange() {
        return capabilities.scanContrastRange;
    }
    /**
     * Gets the available scale values
     */
    public ValueOptions getScaleValues() {
        // Returns the single scanSourceOptions object; per-source values come from
        // getScaleValuesBySource.
        return capabilities.scanSourceOptions;
    }

    public List<CopyAttributes.CollateMode> getCollateModes() {
        return Collections.unmodifiableList(capabilities.collateModes);
    }

    public List<CopyAttributes.PaperSource> getPaperSources() {
        return Collections.unmodifiableList(capabilities.paperSources);
    }

    public List<CopyAttributes.PaperType> getPaperTypes() {
        return Collections.unmodifiableList(capabilities.paperTypes);
    }

    public List<CopyAttributes.ScaleMode> getScaleModes() {
        return Collections.unmodifiableList(capabilities.scaleModes);
    }

    public Map<CopyAttributes.ScanSource, ValueOptions> getScaleValuesBySource() {
        // Unlike the list getters, returns the stored map without an unmodifiable wrapper, so a
        // caller's put or remove changes the shared capabilities data.
        return capabilities.scanSourceOptionsMap;
    }

    public List<CopyAttributes.TextGraphicsOptimization> getTextGraphicsOptimizations() {
        return Collections.unmodifiableList(capabilities.textGraphicsOptimizations);
    }

    public List<CopyAttributes.JobAssemblyMode> getJobAssemblyModes() {
        return Collections.unmodifiableList(capabilities.jobAssemblyModes);
    }

    public List<CopyAttributes.JobExecutionMode> getJobExecutionModes() {
        return Collections.unmodifiableList(capabilities.jobExecutionModes);
    }

    public List< CopyAttributes.NumberUpMode > getNumberUpModes() {
        return Collections.unmodifiableList( capabilities.numberUpModes );
    }
}
