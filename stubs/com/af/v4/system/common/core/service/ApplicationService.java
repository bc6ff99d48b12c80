/*
 * Keeps name and environment per instance; the constructor writes both versions into static
 * fields, so the static getters give null until one bean exists.
 */
package com.af.v4.system.common.core.service;

import com.af.v4.system.common.core.enums.EnvType;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the framework's ApplicationService: name, environment and versions from the settings.
 */
@Component
public class ApplicationService {

    private static String appVersion;

    private static String systemV4Version;

    private final String applicationName;

    private final EnvType envType;

    public ApplicationService(
        @Value("${spring.application.name}") String applicationName,
        @Value("${app.env:LOCAL}") EnvType envType,
        @Value("${app.version}") String appVersion,
        @Value("${system.v4.version}") String systemV4Version) {
        this.applicationName = applicationName;
        this.envType = envType;
        ApplicationService.appVersion = appVersion;
        ApplicationService.systemV4Version = systemV4Version;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public EnvType getEnvType() {
        return envType;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getSystemV4Version() {
        return systemV4Version;
    }

    public static Integer getAppVersionCode() {
        return buildVersionCode(appVersion);
    }

    public static Integer getSystemV4VersionCode() {
        return buildVersionCode(systemV4Version);
    }

    /**
     * major.minor.patch as one number that orders versions; a missing part counts 0.
     */
    public static int buildVersionCode(String version) {
        String[] parts = version.split("\\.");
        int code = 0;
        for (int i = 0; i < 3; i++) {
            code = code * 1000 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
        }
        return code;
    }
}
