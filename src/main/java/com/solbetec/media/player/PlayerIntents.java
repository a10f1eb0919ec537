/*
 * Builds explicit Intents that start ExoPlayerActivity, passing decoder and DRM options as
 * string-keyed extras. buildIntentWithMedia reuses buildIntent and then adds the media URI,
 * extension, ad tag and a fixed view action, so both intents carry the same option extras.
 */
package com.solbetec.media.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.UUID;

public class PlayerIntents
{

    public static Intent buildIntent(Context context, boolean preferExtensionDecoders, UUID drmSchemeUuid, String drmLicenseUrl,
                                            String[] keyRequestPropertiesArray)
    {
        Intent intent = new Intent(context, ExoPlayerActivity.class);
        intent.putExtra("prefer_extension_decoders", preferExtensionDecoders);
        // DRM extras are written only when a scheme UUID is given; without one, the license URL
        // and key request properties are dropped.
        if (drmSchemeUuid != null) {
            intent.putExtra("drm_scheme_uuid", drmSchemeUuid.toString());
            intent.putExtra("drm_license_url", drmLicenseUrl);
            intent.putExtra("drm_key_request_properties", keyRequestPropertiesArray);
        }
        return intent;
    }

    public static Intent buildIntentWithMedia(Context context, boolean preferExtensionDecoders, UUID drmSchemeUuid, String drmLicenseUrl,
                                     String[] keyRequestPropertiesArray, Uri data, String extension, String adTagUri)
    {
        return buildIntent(context, preferExtensionDecoders, drmSchemeUuid, drmLicenseUrl, keyRequestPropertiesArray)
                .setData(data)
                .putExtra("extension", extension)
                .putExtra("ad_tag_uri", adTagUri)
                .setAction("exoplayer.action.VIEW");
    }
}
