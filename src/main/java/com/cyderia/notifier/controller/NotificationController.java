/*
 * Receives messages from six RabbitMQ queues, one listener method per queue, and hands each body
 * to the matching NotificationService method as a string. Each listener decodes the raw bytes with
 * the platform default charset and passes true as the second argument, so all the handling logic
 * sits in the service.
 */
package com.cyderia.notifier.controller;

import com.cyderia.notifier.application.Application;
import com.cyderia.notifier.service.NotificationService;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class NotificationController {
	/**
	 * Injected by field, so the controller is only usable once Spring has created and wired it.
	 */
	@Autowired
	NotificationService notificationService;

	// Listener for crudhub data messages
	@RabbitListener(queues = Application.NOTIFIER_QUEUE)
	public void handleNotification(final Message notificationMessage) {
		// Every listener follows this same pattern: it takes the whole message body, ignores
		// message properties and headers, and calls one service method with a constant true flag.
		notificationService.handleCHMessage(new String(notificationMessage.getBody()), true);
	}

	// Listener for sealab data messages
	@RabbitListener(queues = Application.SEALAB_NOTIFICATION_QUEUE)
	public void handleSealabNotification(final Message notificationMessage) {
		notificationService.handleSealabMessage(new String(notificationMessage.getBody()), true);
	}

	// Listener for das data messages
	@RabbitListener(queues = Application.DAS_NOTIFICATION_QUEUE)
	public void handleDasNotification(final Message notificationMessage) {
		notificationService.handleDasMessage(new String(notificationMessage.getBody()), true);
	}

	// Listener for sealab workflow data messages
	@RabbitListener(queues = Application.SEALAB_WORKFLOW_NOTIFICATION_QUEUE)
	public void handleSealabWorkflowNotification(final Message notificationMessage) {
		notificationService.handleSealabWorkflowMessage(new String(notificationMessage.getBody()), true);
	}
	
	// Listener for postman data messages
	@RabbitListener(queues = Application.POSTMAN_NOTIFICATION_QUEUE)
	public void handlePostmanNotification(final Message notificationMessage) {
		notificationService.handlePostmanMessage(new String(notificationMessage.getBody()), true);
	}

	// Listener for integration data messages
	@RabbitListener(queues = Application.INTEGRATION_NOTIFICATION_QUEUE)
	public void handleIntegrationNotification(final Message notificationMessage) {
		notificationService.handleIntegrationMessage(new String(notificationMessage.getBody()), true);
	}
}
