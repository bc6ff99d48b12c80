/*
 * Runs versioned upgrade executors at startup, first for the core and then for the app, except in
 * the LOCAL environment. For each type it reads the last applied version from Redis under a
 * per-type key and compares its code with the running version code. Executors whose target code
 * lies above the stored code and at or below the current code run in ascending order. After each
 * success the key is set to that executor's version, so a later start resumes past it.
 */
package com.af.v4.system.runtime.upgrade;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.redis.RedisService;

import jakarta.annotation.PostConstruct;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * 升级任务调度管理.
 */
@Component
public final class UpgradePathManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradePathManager.class);

    private final RedisService redisService;

    private final ApplicationService applicationService;

    private final BaseUpgradeAppBootstrap upgradeAppBootstrap;

    /**
     * Holds core executors; the other bootstrap holds app executors, and buildUpgradePath picks
     * one by upgrade type.
     */
    private final BaseUpgradeAppBootstrap upgradeCoreBootstrap;

    public UpgradePathManager(
        RedisService redisService,
        ApplicationService applicationService,
        @Qualifier("upgradeAppBootstrap") BaseUpgradeAppBootstrap upgradeAppBootstrap,
        @Qualifier("upgradeCoreBootstrap") BaseUpgradeAppBootstrap upgradeCoreBootstrap) {
        this.redisService = redisService;
        this.applicationService = applicationService;
        this.upgradeAppBootstrap = upgradeAppBootstrap;
        this.upgradeCoreBootstrap = upgradeCoreBootstrap;
    }

    public enum UpgradeType {
        CORE_UPGRADE,
        APP_UPGRADE,
    }

    /**
     * One key serves as both the lock name and the stored-version slot. The app key includes the
     * application name, so each application tracks its own version, while the core key is shared.
     */
    private String getUpgradeKey(UpgradeType upgradeType) {
        return switch (upgradeType) {
            case CORE_UPGRADE -> "System@CoreVersion";
            case APP_UPGRADE -> "System@AppVersion-" + applicationService.getApplicationName();
        };
    }

    private Integer getVersionCode(UpgradeType upgradeType) {
        return switch (upgradeType) {
            case CORE_UPGRADE -> ApplicationService.getSystemV4VersionCode();
            case APP_UPGRADE -> ApplicationService.getAppVersionCode();
        };
    }

    private String getVersion(UpgradeType upgradeType) {
        return switch (upgradeType) {
            case CORE_UPGRADE -> ApplicationService.getSystemV4Version();
            case APP_UPGRADE -> ApplicationService.getAppVersion();
        };
    }

    /**
     * Returns null when there is nothing to run, and in both null cases first records the current
     * version under the key.
     */
    private UpgradePath buildUpgradePath(UpgradeType upgradeType) {
        LOGGER.info("[{}] 检查升级...", applicationService.getApplicationName());
        String upgradeKey = this.getUpgradeKey(upgradeType);

        String fromVersion = this.redisService.get(upgradeKey);

        int fromVersionCode;
        // With no stored version the start code is 0, so every executor up to the current code is run.
        if (fromVersion == null) {
            fromVersionCode = 0;
        } else {
            fromVersionCode = ApplicationService.buildVersionCode(fromVersion);
        }
        String toVersion = this.getVersion(upgradeType);
        int toVersionCode = this.getVersionCode(upgradeType);

        // Stored 5 and current 5 gives nothing to do. A stored code above the current one also
        // lands here, and the key is overwritten with the lower current version.
        if (fromVersionCode >= toVersionCode) {
            LOGGER.info("没有需要升级的内容.");
            this.redisService.set(upgradeKey, toVersion);
            return null;
        }

        // TreeMap keeps keys in ascending order, so executors run from the lowest target code. Two
        // executors sharing a target code leave only the later one.
        Map<Integer, UpgradePathExecutor> upgradePathExecutorMap = new TreeMap<>();

        BaseUpgradeAppBootstrap bootstrap = upgradeType == UpgradeType.CORE_UPGRADE ? this.upgradeCoreBootstrap : this.upgradeAppBootstrap;

        for (UpgradePathExecutor executor : bootstrap.getAllExecutor()) {
            // Executors at or below the stored code were already applied; those above the current code wait.
            if (executor.targetVersionCode() <= fromVersionCode || executor.targetVersionCode() > toVersionCode) {
                continue;
            }
            // Example: stored code 3, current 6, executor targets 2, 4, 6 and 7 keep only 4 and 6.
            upgradePathExecutorMap.put(executor.targetVersionCode(), executor);
        }
        if (upgradePathExecutorMap.isEmpty()) {
            LOGGER.info("没有需要升级的内容.");
            this.redisService.set(upgradeKey, toVersion);
            return null;
        } else {
            LOGGER.info("待升级数据包数量：{}", upgradePathExecutorMap.size());
            return new UpgradePath(upgradePathExecutorMap, fromVersion);
        }
    }

    /**
     * 触发升级脚本 V4通过redis加锁判断只让最先启动的项目进行升级操作.
     */
    public void executeUpgrade(UpgradeType upgradeType) {
        String upgradeKey = this.getUpgradeKey(upgradeType);

        // The path is built inside the lock, so an instance entering after another has finished
        // reads the updated version and finds nothing to run.
        this.redisService.syncLock(upgradeKey, () -> {
            UpgradePath upgradePath = this.buildUpgradePath(upgradeType);
            if (upgradePath == null) {
                return null;
            }

            this.upgrade(upgradeType, upgradePath);
            return null;
        });
    }

    /**
     * 升级.
     */
    public void upgrade(UpgradeType upgradeType, UpgradePath upgradePath) {
        String upgradeKey = this.getUpgradeKey(upgradeType);

        Map<Integer, UpgradePathExecutor> upgradePathExecutorMap = upgradePath.executors;
        String fromVersion = upgradePath.fromVersion;

        for (UpgradePathExecutor executor : upgradePathExecutorMap.values()) {
            LOGGER.info("[{}][{}] 开始进行升级 ===============> {} to {}", upgradeType.name(), applicationService.getApplicationName(), fromVersion, executor.targetVersion());
            try {
                executor.upgrade();
                // Progress is saved after each executor, so a failure leaves the key at the last
                // completed target and the next start retries from the failed step.
                this.redisService.set(upgradeKey, executor.targetVersion());
                LOGGER.info("{} => {} done.", fromVersion, executor.targetVersion());

                fromVersion = executor.targetVersion();
            } catch (Exception ex) {
                // Any failure stops the loop, and the remaining executors are not run. An
                // interrupt during the wait yields a RuntimeException instead of ServiceException.
                LOGGER.error("服务升级失败，请检查！", ex);
                try {
                    Thread.sleep(1000); // 放在1秒后出错.
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                throw new ServiceException("服务升级失败，程序已强制中止.");
            }
        }
    }

    /**
     * Exceptions from an upgrade propagate out of bean initialization.
     */
    @PostConstruct
    public void init() {
        if (this.applicationService.getEnvType() != EnvType.LOCAL) {
            this.executeUpgrade(UpgradeType.CORE_UPGRADE);
            this.executeUpgrade(UpgradeType.APP_UPGRADE);
        }
    }

    /**
     * fromVersion is null when Redis held no version, and the first log line then shows null as
     * the start.
     */
    public record UpgradePath(Map<Integer, UpgradePathExecutor> executors, String fromVersion) {

    }
}
