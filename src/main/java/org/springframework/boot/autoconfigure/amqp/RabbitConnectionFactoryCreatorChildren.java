/*
 * Extends Spring Boot's RabbitConnectionFactoryCreator with a rabbitConnectionFactory override
 * that passes its configurers and customizers straight to the parent. The factory it builds is
 * therefore the same as Boot's. Its package matches Boot's AMQP package, which gives it Java
 * package access there.
 */
package org.springframework.boot.autoconfigure.amqp;

import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.beans.factory.ObjectProvider;

/**
 * 自定义扩展RabbitAutoConfiguration
 */
public class RabbitConnectionFactoryCreatorChildren extends RabbitAutoConfiguration.RabbitConnectionFactoryCreator {

    @Override
    public CachingConnectionFactory rabbitConnectionFactory(
            RabbitConnectionFactoryBeanConfigurer rabbitConnectionFactoryBeanConfigurer,
            CachingConnectionFactoryConfigurer rabbitCachingConnectionFactoryConfigurer,
            ObjectProvider<ConnectionFactoryCustomizer> connectionFactoryCustomizers)
            throws Exception {
        // Nothing is done around the super call, so any change to the returned
        // CachingConnectionFactory goes here.
        return super.rabbitConnectionFactory(
                rabbitConnectionFactoryBeanConfigurer,
                rabbitCachingConnectionFactoryConfigurer,
                connectionFactoryCustomizers);
    }
}
