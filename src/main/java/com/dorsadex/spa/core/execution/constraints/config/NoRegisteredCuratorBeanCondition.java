/*
 * Spring condition that allows this module's own Curator client bean only when the bean factory
 * has no definition named "curatorFramework" yet, so an application that already registers one
 * keeps it.
 */
package com.dorsadex.spa.core.execution.constraints.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class NoRegisteredCuratorBeanCondition implements Condition {

    private static final Logger logger = LoggerFactory.getLogger(NoRegisteredCuratorBeanCondition.class);

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // The lookup is by bean name only, not by type, so a client registered under another name
        // does not suppress this one.
        boolean curatorRegistered = context.getBeanFactory().containsBeanDefinition("curatorFramework");
        logger.info("Curator framework bean is already registered : {}", curatorRegistered);
        return !curatorRegistered;
    }
}
