/*
 * Spring condition that is true only when the bean factory holds no definition named
 * "curatorFramework". A missing bean factory counts as no registration.
 */
package com.dorsadex.spa.core.execution.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class NoRegisteredCuratorBeanCondition implements Condition {
    private static final Logger logger = LoggerFactory.getLogger(NoRegisteredCuratorBeanCondition.class);

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        final ConfigurableListableBeanFactory beanFactory = context.getBeanFactory();
        boolean curatorRegistered = false;
        if (beanFactory != null) {
            // containsBeanDefinition looks only at this factory, not at parent factories.
            curatorRegistered = beanFactory.containsBeanDefinition("curatorFramework");
        }
        // The result is logged at info level each time the condition is evaluated.
        logger.info("Curator framework bean registered : {}", curatorRegistered);
        return !curatorRegistered;
    }
}
