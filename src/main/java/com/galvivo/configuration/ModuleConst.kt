package com.galvivo.configuration

/** Constants of the SDK's modules. */
object ModuleConst {
    /** Each module and the SDK version it ships in (ConfigurationImpl.getModuleVersion). */
    enum class ModuleVersion(val version: String) {
        CORE("4.14.5"),
        AUTH("4.14.5"),
        IAP("4.14.5"),
        PROMOTION("4.14.5"),
        PUSH("4.14.5"),
        SOCIAL("4.14.5"),
        ANALYTICS("4.14.5"),
    }
}
