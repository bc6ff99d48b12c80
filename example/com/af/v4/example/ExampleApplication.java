/*
 * Starts a Spring Boot service that scans com.af.v4 and runs with fixed settings: the DEV
 * environment, system version 4.0.1 and app version 1.0.3. It registers two upgrade bootstraps,
 * one listing core versions and one listing app versions. Each bootstrap wraps its version strings
 * in Step records whose upgrade only writes a log line.
 */
package com.af.v4.example;

import com.af.v4.system.runtime.upgrade.BaseUpgradeAppBootstrap;
import com.af.v4.system.runtime.upgrade.UpgradePathExecutor;

import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;

/**
 * Example service: lists its upgrade steps and starts, so the upgrades run against Redis.
 */
@SpringBootApplication(scanBasePackages = "com.af.v4")
public class ExampleApplication {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        // These are default properties, so command-line arguments passed to run override them.
        new SpringApplicationBuilder(ExampleApplication.class)
            .properties("spring.application.name=example", "app.env=DEV", "system.v4.version=4.0.1",
                "app.version=1.0.3", "spring.main.keep-alive=true")
            .run(args);
    }

    @Bean
    public BaseUpgradeAppBootstrap upgradeCoreBootstrap() {
        return bootstrap("4.0.1");
    }

    @Bean
    public BaseUpgradeAppBootstrap upgradeAppBootstrap() {
        // The versions are listed out of order and nothing here sorts them; 1.0.3 equals
        // app.version.
        return bootstrap("1.0.3", "1.0.1", "1.0.2");
    }

    private static BaseUpgradeAppBootstrap bootstrap(String... versions) {
        // The list is built once per bean and Stream.toList makes it unmodifiable, so every call
        // to getAllExecutor returns this same list. The type witness types the list as
        // UpgradePathExecutor rather than Step.
        List<UpgradePathExecutor> executors = Stream.of(versions).<UpgradePathExecutor>map(Step::new).toList();
        return new BaseUpgradeAppBootstrap() {
            @Override
            public List<UpgradePathExecutor> getAllExecutor() {
                return executors;
            }
        };
    }

    /**
     * An upgrade step that logs the version it applies.
     */
    record Step(String targetVersion) implements UpgradePathExecutor {

        @Override
        public void upgrade() {
            // The step changes no state.
            LOGGER.info("upgrading to {}", targetVersion);
        }
    }
}
