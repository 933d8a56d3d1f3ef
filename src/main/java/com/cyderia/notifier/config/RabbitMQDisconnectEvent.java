/*
 * On a RabbitMQ listener consumer failure, sets Application.RABBIT_CONNECTED to false and sends a
 * small JSON error object to the /topic/error destination through SimpMessagingTemplate, so
 * clients subscribed to that topic learn the broker is unreachable. Application creates the object
 * with new, and Spring still injects the template field because the object is returned from a
 * @Bean method.
 */
package com.cyderia.notifier.config;

import com.cyderia.notifier.application.Application;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.listener.ListenerContainerConsumerFailedEvent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.messaging.simp.SimpMessagingTemplate;

public  class RabbitMQDisconnectEvent implements ApplicationListener<ListenerContainerConsumerFailedEvent>{
	
	private static final Logger logger = LoggerFactory.getLogger(RabbitMQDisconnectEvent.class);

    @Autowired
    private SimpMessagingTemplate messagingTemplate;

	 @Override
	    public void onApplicationEvent(ListenerContainerConsumerFailedEvent event) {
	    	logger.error("Disconnected to RabbitMQ");
	    	Application.RABBIT_CONNECTED = false;
	    	ObjectMapper objectMapper = new ObjectMapper();
        	ObjectNode result = objectMapper.createObjectNode();
        	result.put("error", "Not able to connect to RabbitMQ'");
            messagingTemplate.convertAndSend("/topic/error", result);
	        
	    }
    
}
