/*
 * Names of the custom request headers for platform, app version, installation, device, install
 * source and capability details; ClientMetadata.asHeaders fills most of them.
 */
package ru.zalsarel.dragonvpn.client

object ClientHeaders {
    const val PLATFORM = "X-Dracon-Platform"
    const val VERSION_NAME = "X-Dracon-App-Version-Name"
    const val VERSION_CODE = "X-Dracon-App-Version-Code"
    const val INSTALLATION_ID = "X-Dracon-Installation-Id"
    const val REGISTERED_DEVICE_ID = "X-Dracon-Device-Id"
    const val OS_VERSION = "X-Dracon-OS-Version"
    const val DEVICE_MODEL = "X-Dracon-Device-Model"
    const val INSTALL_SOURCE = "X-Dracon-Install-Source"
    const val CAPABILITIES = "X-Dracon-Capabilities"
}
