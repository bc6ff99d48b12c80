package com.af.v4.system.runtime.upgrade;

import java.util.List;

/**
 * 升级引导: 给出一类升级的全部执行器.
 * 服务注册两个此类的 bean: upgradeCoreBootstrap (框架核心升级) 与 upgradeAppBootstrap (应用升级).
 */
public abstract class BaseUpgradeAppBootstrap {

    public abstract List<UpgradePathExecutor> getAllExecutor();
}
