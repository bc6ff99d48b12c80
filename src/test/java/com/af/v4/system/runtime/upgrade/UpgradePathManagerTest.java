/*
 * Boots a Spring context from this class with fixed settings and checks which upgrade steps run
 * and which versions end up stored in Redis. Each test starts with empty version keys, an empty
 * RAN and no failing step. A Step appends its version to RAN, or throws when its version equals
 * failing. The tests need a Redis server at localhost:6379.
 */
package com.af.v4.system.runtime.upgrade;

import static org.junit.jupiter.api.Assertions.*;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.redis.RedisService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.core.NestedExceptionUtils;

/**
 * Starts the upgrades as a service does; a configuration, not a component, so the example skips it.
 */
@ComponentScan("com.af.v4.system")
class UpgradePathManagerTest {

    /**
     * The tests read the stored core and app versions from these two keys.
     */
    private static final String CORE = "System@CoreVersion";

    private static final String APP = "System@AppVersion-test";

    /**
     * This is a separate client from the context's bean, but it points at the same server as that
     * bean's default address.
     */
    private static final RedisService REDIS = new RedisService("redis://localhost:6379");

    /**
     * The list must be thread-safe because the concurrent test runs steps from two threads.
     */
    private static final List<String> RAN = new CopyOnWriteArrayList<>();

    /**
     * This is static because the Step records created by the beans read it.
     */
    private static String failing;

    @Bean
    BaseUpgradeAppBootstrap upgradeCoreBootstrap() {
        return bootstrap("4.0.2", "4.0.1");
    }

    @Bean
    BaseUpgradeAppBootstrap upgradeAppBootstrap() {
        // Version 1.4.0 is above app.version 1.2.0, and no test expects it to run.
        return bootstrap("1.2.0", "1.0.1", "1.1.0", "1.4.0");
    }

    private static BaseUpgradeAppBootstrap bootstrap(String... versions) {
        return new BaseUpgradeAppBootstrap() {
            @Override
            public List<UpgradePathExecutor> getAllExecutor() {
                // Unlike the example, this builds a new list on each call.
                return List.of(versions).stream().<UpgradePathExecutor>map(Step::new).toList();
            }
        };
    }

    /**
     * A step that records its run, or throws when it is the failing one.
     */
    record Step(String targetVersion) implements UpgradePathExecutor {

        @Override
        public void upgrade() {
            // While failing is null, equals returns false, so no step throws.
            if (targetVersion.equals(failing)) {
                throw new IllegalStateException(targetVersion);
            }
            RAN.add(targetVersion);
        }
    }

    private static ConfigurableApplicationContext start(String... args) {
        return new SpringApplicationBuilder(UpgradePathManagerTest.class)
            .properties("spring.application.name=test", "app.env=DEV", "system.v4.version=4.0.2", "app.version=1.2.0")
            .run(args);
    }

    @BeforeEach
    void clear() {
        // Setting null leaves no stored value; the LOCAL test expects get to return null
        // afterwards.
        REDIS.set(CORE, null);
        REDIS.set(APP, null);
        RAN.clear();
        failing = null;
    }

    @Test
    void runsCoreThenAppStepsInOrderFromStoredToCurrentVersion() {
        // CORE is empty and APP is 1.0.1. The test expects core steps 4.0.1 then 4.0.2, in version
        // order even though they are listed otherwise. Then come app steps 1.1.0 and 1.2.0,
        // skipping the stored 1.0.1 and 1.4.0.
        REDIS.set(APP, "1.0.1");
        start().close();
        assertEquals(List.of("4.0.1", "4.0.2", "1.1.0", "1.2.0"), RAN);
        assertEquals("4.0.2", REDIS.get(CORE));
        assertEquals("1.2.0", REDIS.get(APP));
    }

    @Test
    void localRunsNothing() {
        start("--app.env=LOCAL").close();
        assertEquals(List.of(), RAN);
        assertNull(REDIS.get(CORE));
        assertNull(REDIS.get(APP));
    }

    @Test
    void nothingToRunMovesStoredVersionToCurrent() {
        // The stored core version 9.0.0 is above the current 4.0.2, yet the test expects it reset
        // to 4.0.2. App moves from 1.2.0 to 1.3.0 with no step between them.
        REDIS.set(CORE, "9.0.0");
        REDIS.set(APP, "1.2.0");
        start("--app.version=1.3.0").close();
        assertEquals(List.of(), RAN);
        assertEquals("4.0.2", REDIS.get(CORE));
        assertEquals("1.3.0", REDIS.get(APP));
    }

    @Test
    void failedStepStopsStartAndNextStartResumesThere() {
        // Core is already current, so only app steps run: 1.0.1 succeeds and 1.1.0 throws. The
        // root cause is expected to be a ServiceException, not the step's IllegalStateException.
        // APP keeps the last completed step, and the second start resumes at 1.1.0.
        REDIS.set(CORE, "4.0.2");
        failing = "1.1.0";
        Exception ex = assertThrows(Exception.class, UpgradePathManagerTest::start);
        assertInstanceOf(ServiceException.class, NestedExceptionUtils.getRootCause(ex));
        assertEquals(List.of("1.0.1"), RAN);
        assertEquals("1.0.1", REDIS.get(APP));
        failing = null;
        start().close();
        assertEquals(List.of("1.0.1", "1.1.0", "1.2.0"), RAN);
    }

    @Test
    void concurrentUpgradesRunEachStepOnce() throws InterruptedException {
        // With LOCAL, starting runs nothing, so only the two direct executeUpgrade calls can run
        // the steps.
        try (ConfigurableApplicationContext context = start("--app.env=LOCAL")) {
            UpgradePathManager manager = context.getBean(UpgradePathManager.class);
            Runnable upgrade = () -> manager.executeUpgrade(UpgradePathManager.UpgradeType.APP_UPGRADE);
            Thread other = new Thread(upgrade);
            other.start();
            upgrade.run();
            other.join();
        }
        assertEquals(List.of("1.0.1", "1.1.0", "1.2.0"), RAN);
    }
}
