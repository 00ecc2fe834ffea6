/*
 * Builds the string map of endpoint properties from endpoint info, device and reader settings, the
 * API configuration and optional application properties.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.util.InputValidator;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;

import java.util.EnumMap;
import java.util.Map;

/**
 * The endpoint properties sent to the server. The map is ordered by property, so the same values
 * always give the same checksum.
 */
public class PropertyMapper {

    /**
     * Only the static method is meant for use; the private constructor stops instances.
     */
    private PropertyMapper() {
    }

    public static Map<EndpointApiProperty, String> mapProperties(EndpointInfo info, ReaderSettings storage,
            ApiConfiguration config, ApplicationProperty... appProperties) {
        // EnumMap iterates in the declaration order of EndpointApiProperty, whatever the put
        // order.
        Map<EndpointApiProperty, String> props = new EnumMap<>(EndpointApiProperty.class);
        // EnumMap accepts null values, so a missing setting is stored as a null entry rather than
        // left out.
        props.put(EndpointApiProperty.APPLICATION_ID, config.applicationId());
        props.put(EndpointApiProperty.ENDPOINT_ID, info.getSeosId());
        props.put(EndpointApiProperty.SEOS_VERSION, info.getEndpointAppVersion());
        props.put(EndpointApiProperty.FILE_SYSTEM_VERSION, info.getFileSystemVersion());
        props.put(EndpointApiProperty.TOOLS_VERSION, info.getToolsVersion());
        props.put(EndpointApiProperty.FILE_SYSTEM_SIZE, info.getAllocatedFileSystemSize());
        props.put(EndpointApiProperty.HASH_ALG, InputValidator.nullSafeToString(info.getHashAlgorithm()));
        props.put(EndpointApiProperty.ENC_ALG, InputValidator.nullSafeToString(info.getEncryptionAlgorithm()));
        props.put(EndpointApiProperty.MOBILE_SDK_VERSION, info.getMobileKeysAPIVersion());
        props.put(EndpointApiProperty.OS_VERSION, storage.getOsVersion());
        props.put(EndpointApiProperty.DEVICE_MANUFACTURER, storage.getDeviceManufacturer());
        props.put(EndpointApiProperty.DEVICE_MODEL, storage.getDeviceModel());
        props.put(EndpointApiProperty.SIM_OPERATOR, storage.getSimOperatorName());
        props.put(EndpointApiProperty.OPEN_MOBILE_API, storage.getOpenMobileApiVersion());
        // String.valueOf turns each boolean into "true" or "false".
        props.put(EndpointApiProperty.BLE_CAPABILITY, String.valueOf(storage.isBleSupported()));
        props.put(EndpointApiProperty.NFC_CAPABILITY, String.valueOf(storage.hasHceFeature()));
        props.put(EndpointApiProperty.HCE_CAPABILITY, String.valueOf(storage.isHceServiceEnabled()));
        props.put(EndpointApiProperty.ROOT_DETECTED, String.valueOf(storage.isRootDetected()));
        props.put(EndpointApiProperty.ACCESS_TOKEN, storage.getAccessToken());
        // A null varargs array, as from passing null explicitly, is skipped; calling with no
        // arguments gives an empty array.
        if (appProperties != null) {
            for (ApplicationProperty property : appProperties) {
                // The key's name must match an EndpointApiProperty constant, or valueOf throws
                // IllegalArgumentException. A matching key replaces the entry set above, so a key
                // named ACCESS_TOKEN overrides the stored token.
                props.put(EndpointApiProperty.valueOf(property.key().name()), property.value());
            }
        }
        return props;
    }
}
