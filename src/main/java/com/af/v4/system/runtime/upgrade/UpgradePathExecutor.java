/*
 * An executor names its target version as text and derives a comparable number from it through
 * ApplicationService.buildVersionCode, while upgrade performs the step.
 */
package com.af.v4.system.runtime.upgrade;

import com.af.v4.system.common.core.service.ApplicationService;

/**
 * 升级执行器: 升级到一个目标版本的步骤.
 */
public interface UpgradePathExecutor {

    String targetVersion();

    default int targetVersionCode() {
        return ApplicationService.buildVersionCode(targetVersion());
    }

    void upgrade();
}
