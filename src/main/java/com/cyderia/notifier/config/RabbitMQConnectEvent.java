/*
 * On each ConsumeOkEvent from a RabbitMQ listener consumer, sets the shared
 * Application.RABBIT_CONNECTED flag to true, the counterpart of RabbitMQDisconnectEvent.
 */
package com.cyderia.notifier.config;

import com.cyderia.notifier.application.Application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.listener.ConsumeOkEvent;
import org.springframework.context.ApplicationListener;

public class RabbitMQConnectEvent implements ApplicationListener<ConsumeOkEvent>{
	
	private static final Logger logger = LoggerFactory.getLogger(RabbitMQConnectEvent.class);

	@Override
	public void onApplicationEvent(ConsumeOkEvent event) { 
		logger.debug("Connected to RabbitMQ");
		 Application.RABBIT_CONNECTED = true;
	}


}
