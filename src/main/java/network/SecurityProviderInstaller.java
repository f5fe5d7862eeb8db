package network;

/**
 * The app's handle for updating the device's TLS security provider. The app's start only registers
 * it with config.AppComponentProvider; no code asks it to install anything.
 */
public class SecurityProviderInstaller {
}
