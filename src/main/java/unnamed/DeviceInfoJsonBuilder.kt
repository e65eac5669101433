/*
 * Collects device fields through chained setters, each of which stores one value and returns the
 * same builder. toJson then lays them out as a nested JSONObject with three sections. The general
 * section holds build and display facts, metrics holds memory, storage, CPU and network, and other
 * holds root, lock and version flags. Storage capacity is measured when toJson runs, not when
 * setStorage is called.
 */
package unnamed

import com.mivonia.utils.tools.enums.FileSizeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * All fields start null and stay null unless set. arch has no setter, so it can only be given
 * through the constructor or copy.
 */
data class DeviceInfoJsonBuilder(
    private var version: String? = null,
    private var debug: Boolean? = null,
    private var platform: String? = null,
    private var osVersion: String? = null,
    private var firmwareVersion: String? = null,
    private var model: String? = null,
    private var nativeResolution: String? = null,
    private var webResolution: String? = null,
    private var maxMemory: Long? = null,
    private var storage: HashMap<String, String>? = null,
    private var cpuDescription: String? = null,
    private var cpuCores: Int? = null,
    private var cpuThreads: Int? = null,
    private var network: List<NetworkAddress>? = null,
    private var rooted: Boolean? = null,
    private var rootGranted: Boolean? = null,
    private var locked: Boolean? = null,
    private var arch: String? = null,
    private var gpuInfo: String? = null,
    private var updatable: Boolean? = null,
    private var brand: String? = null,
    private var webViewVersion: String? = null,
    private var flexVersion: String? = null,
    private var googleAccount: String? = null,
    private var lastStartTime: Long? = null
) {

    /**
     * Like every setter here, it changes this instance in place rather than returning a new
     * builder.
     */
    fun setVersion(version: String?): DeviceInfoJsonBuilder {
        this.version = version
        return this
    }

    fun setDebug(debug: Boolean?): DeviceInfoJsonBuilder {
        this.debug = debug
        return this
    }

    fun setPlatform(platform: String?): DeviceInfoJsonBuilder {
        this.platform = platform
        return this
    }

    fun setModel(model: String?): DeviceInfoJsonBuilder {
        this.model = model
        return this
    }

    fun setFirmwareVersion(firmwareVersion: String?): DeviceInfoJsonBuilder {
        this.firmwareVersion = firmwareVersion
        return this
    }

    fun setOsVersion(osVersion: String?): DeviceInfoJsonBuilder {
        this.osVersion = osVersion
        return this
    }

    fun setNativeResolution(nativeResolution: String?): DeviceInfoJsonBuilder {
        this.nativeResolution = nativeResolution
        return this
    }

    fun setWebResolution(webResolution: String?): DeviceInfoJsonBuilder {
        this.webResolution = webResolution
        return this
    }

    fun setMaxMemory(maxMemory: Long?): DeviceInfoJsonBuilder {
        this.maxMemory = maxMemory
        return this
    }

    fun setStorage(storage: HashMap<String, String>?): DeviceInfoJsonBuilder {
        this.storage = storage
        return this
    }

    fun setCpuDescription(cpuDescription: String?): DeviceInfoJsonBuilder {
        this.cpuDescription = cpuDescription
        return this
    }

    fun setCpuCores(cpuCores: Int?): DeviceInfoJsonBuilder {
        this.cpuCores = cpuCores
        return this
    }

    fun setCpuThreads(cpuThreads: Int?): DeviceInfoJsonBuilder {
        this.cpuThreads = cpuThreads
        return this
    }

    /**
     * Takes an ArrayList but stores it as a List. The caller's list reference is kept, so later
     * changes to it show up in toJson.
     */
    fun setNetwork(network: ArrayList<NetworkAddress>?): DeviceInfoJsonBuilder {
        this.network = network
        return this
    }

    fun setRooted(rooted: Boolean?): DeviceInfoJsonBuilder {
        this.rooted = rooted
        return this
    }

    fun setRootGranted(rootGranted: Boolean?): DeviceInfoJsonBuilder {
        this.rootGranted = rootGranted
        return this
    }

    fun setLocked(locked: Boolean?): DeviceInfoJsonBuilder {
        this.locked = locked
        return this
    }

    fun setGpuInfo(gpuInfo: String?): DeviceInfoJsonBuilder {
        this.gpuInfo = gpuInfo
        return this
    }

    fun setUpdatable(updatable: Boolean?): DeviceInfoJsonBuilder {
        this.updatable = updatable
        return this
    }

    fun setBrand(brand: String?): DeviceInfoJsonBuilder {
        this.brand = brand
        return this
    }

    fun setWebViewVersion(webViewVersion: String?): DeviceInfoJsonBuilder {
        this.webViewVersion = webViewVersion
        return this
    }

    fun setFlexVersion(flexVersion: String?): DeviceInfoJsonBuilder {
        this.flexVersion = flexVersion
        return this
    }

    fun setGoogleAccount(googleAccount: String?): DeviceInfoJsonBuilder {
        this.googleAccount = googleAccount
        return this
    }

    fun setLastStartTime(lastStartTime: Long?): DeviceInfoJsonBuilder {
        this.lastStartTime = lastStartTime
        return this
    }

    /**
     * JSONObject.put with a null value removes the key, so unset scalar fields are left out of the
     * output rather than written as null.
     */
    fun toJson(): JSONObject {
        val device = JSONObject()
        val general = JSONObject()
        val metrics = JSONObject()
        // Despite its name, this array holds the storage entries and becomes metrics.storage.
        val memory = JSONArray()
        val cpu = JSONObject()
        val net = JSONArray()
        val other = JSONObject()
        // Within general, only firmwareVersion is renamed, and it is written as fwVersion.
        general.put("version", version)
        general.put("debug", debug)
        general.put("platform", platform)
        general.put("osVersion", osVersion)
        general.put("fwVersion", firmwareVersion)
        general.put("model", model)
        general.put("nativeResolution", nativeResolution)
        general.put("webResolution", webResolution)
        device.put("general", general)
        metrics.put("maxMemory", maxMemory)
        // Each map entry becomes an object with type set to the key, mount set to the value, and a
        // capacity. A null map leaves storage as an empty array.
        if (storage != null) {
            for ((key, value) in storage!!) {
                val stats = JSONObject()
                stats.put("type", key)
                stats.put("mount", value)
                // Capacity is computed from the mount path, in FileSizeUnit.B, each time toJson
                // runs.
                stats.put("capacity", StorageStats(value).getTotal(FileSizeUnit.B))
                memory.put(stats)
            }
        }
        // Unlike null scalars, storage and network are always present, though they may be empty
        // arrays.
        metrics.put("storage", memory)
        // CPU fields drop their cpu prefix inside the cpu object.
        cpu.put("description", cpuDescription)
        cpu.put("cores", cpuCores)
        cpu.put("threads", cpuThreads)
        metrics.put("cpu", cpu)
        if (network != null) {
            for (networkAddress in network!!) {
                // Inside the loop this local shadows the network field and holds one interface's
                // object.
                val network = JSONObject()
                network.put("ip", networkAddress.ip)
                network.put("mac", networkAddress.mac)
                network.put("type", networkAddress.type)
                network.put("name", networkAddress.name)
                net.put(network)
            }
        }
        metrics.put("network", net)
        device.put("metrics", metrics)
        other.put("rooted", rooted)
        other.put("rootGranted", rootGranted)
        other.put("locked", locked)
        other.put("arch", arch)
        other.put("gpuInfo", gpuInfo)
        other.put("updatable", updatable)
        other.put("brand", brand)
        other.put("webViewVersion", webViewVersion)
        // googleAccount is omitted when the collector did not find exactly one Play Store account.
        other.put("googleAccount", googleAccount)
        other.put("flexVersion", flexVersion)
        other.put("lastStartTime", lastStartTime)
        device.put("other", other)
        // The result has the shape {general:{...}, metrics:{maxMemory, storage:[...], cpu:{...},
        // network:[...]}, other:{...}}.
        return device
    }
}
