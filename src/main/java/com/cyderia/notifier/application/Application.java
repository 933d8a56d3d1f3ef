/*
 * Starts the notifier as a Spring Boot app and declares its infrastructure beans; it runs
 * standalone through main or inside a servlet container through configure. Settings come from two
 * external property files loaded into the injected Environment. That Environment supplies the main
 * exchange name and routing key, the broker connection and the HMAC key file paths, while database
 * settings come from DBUtil instead. Nine non-durable, auto-delete queues and six exchanges are
 * declared, and six bindings each tie one queue to an exchange by routing key. The static
 * RABBIT_CONNECTED flag is written by the two RabbitMQ event beans declared here.
 */
package com.cyderia.notifier.application;

import com.cyderia.notifier.config.HmacConfig;
import com.cyderia.notifier.config.RabbitMQConnectEvent;
import com.cyderia.notifier.config.RabbitMQDisconnectEvent;
import com.cyderia.notifier.util.DBUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.ssl.SSLContexts;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.annotation.EnableRabbit;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.web.client.RestTemplate;

@ComponentScan({"com.cyderia.*"})
@PropertySource({"file:${config.file.path}","file:${spring.rabbitmq.config.file.path}"})
@EntityScan("com.cyderia.notifier.model")
@EnableJpaRepositories("com.cyderia.notifier.dao")
@EnableRabbit
@SpringBootApplication
public class Application extends SpringBootServletInitializer {
	
	// Null until the first consumer event arrives, then true or false according to the latest
	// connect or failure event handled by the two listener beans below.
	public static Boolean RABBIT_CONNECTED;
	@Autowired
	private Environment env;
	
	 // Used when the app is deployed as a WAR in an external servlet container; it registers this
	 // class as the configuration source, as main does for a standalone run.
	 @Override
	    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
		 return application.sources(Application.class);
	    }
	 
	 // RestTemplate backed by a pooled Apache HttpClient 5 client; the checked exceptions in the
	 // signature belong to the SSL setup types.
	 @Bean
	    public RestTemplate restTemplate() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {

	        // The default SSL context uses the JVM's default key and trust material, so HTTPS
	        // servers must present certificates the JVM already trusts.
	        final SSLContext sslcontext = SSLContexts.createDefault();

	        final SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactoryBuilder.create()
	                .setSslContext(sslcontext)
	                .build();

	        // Pooling lets repeated calls reuse open connections instead of starting a new TLS
	        // handshake for every request.
	        final HttpClientConnectionManager cm = PoolingHttpClientConnectionManagerBuilder.create()
	                .setSSLSocketFactory(sslSocketFactory)
	                .build();

	        // evictExpiredConnections starts a background check that closes pooled connections
	        // whose keep-alive has expired, so a request does not pick up a dead socket.
	        final CloseableHttpClient httpClient = HttpClients.custom()
	                .setConnectionManager(cm)
	                .evictExpiredConnections()
	                .build();

	        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
	        requestFactory.setHttpClient(httpClient);
	        
	        return new RestTemplate(requestFactory);
	    }
	
	public static void main(String[] args) {
		SpringApplication.run(Application.class, args);
	}
	
	public final static String NOTIFIER_QUEUE = "cyops.notifier.crudhub.data";
	public final static String SEALAB_NOTIFICATION_QUEUE = "cyops.notifier.sealab.data";
	public final static String DAS_NOTIFICATION_QUEUE = "cyops.notifier.das.data";
	public final static String INTEGRATION_NOTIFICATION_QUEUE = "cyops.notifier.integration.data";
	public final static String SEALAB_WORKFLOW_NOTIFICATION_QUEUE = "cyops.notifier.sealab.workflow.data";
	public final static String POSTMAN_NOTIFICATION_QUEUE= "cyops.notifier.postman.data";
	public final static String CH_CLUSTER_NOTIFICATION_QUEUE= "cyops.notifier.ch.cluster.data";
	public final static String SEALAB_CLUSTER_NOTIFICATION_QUEUE = "cyops.notifier.sealab.cluster.data";
	public final static String POSTMAN_CLUSTER_NOTIFICATION_QUEUE = "cyops.notifier.postman.cluster.data";
	// Exclusive flag shared by every queue below; false lets other connections consume from the
	// same queue.
	public final static Boolean IS_EXCLUSIVE_QUEUE = false;
	
	// Queue arguments are name, durable, exclusive and autoDelete. Each queue here is non-durable,
	// so it is lost on a broker restart, and auto-delete, so the broker removes it once its last
	// consumer goes away.
	@Bean
	public Queue queue() {
		return new Queue(NOTIFIER_QUEUE, false, IS_EXCLUSIVE_QUEUE, true);
	}
	@Bean
	public Queue queueSealab() {
		return new Queue(SEALAB_NOTIFICATION_QUEUE, false, IS_EXCLUSIVE_QUEUE, true);
	}
	@Bean
	public Queue queueDas() {
		return new Queue(DAS_NOTIFICATION_QUEUE, false, IS_EXCLUSIVE_QUEUE, true);
	}
	@Bean
	public Queue queueIntegration() {
		return new Queue(INTEGRATION_NOTIFICATION_QUEUE, false,IS_EXCLUSIVE_QUEUE, true);
	}
	
	@Bean
	public Queue queueSealabWorkflow() {
		return new Queue(SEALAB_WORKFLOW_NOTIFICATION_QUEUE, false,IS_EXCLUSIVE_QUEUE, true);
	}
	@Bean
    public Queue queuePostman() {
        return new Queue(POSTMAN_NOTIFICATION_QUEUE, false, IS_EXCLUSIVE_QUEUE, true);
    }
    @Bean
	public Queue queueCluster() {
		return new Queue(CH_CLUSTER_NOTIFICATION_QUEUE, false, IS_EXCLUSIVE_QUEUE, true);
	}
    @Bean
	public Queue queueSealabCluster() {
        return new Queue(SEALAB_CLUSTER_NOTIFICATION_QUEUE, false, IS_EXCLUSIVE_QUEUE, true);
    }
    @Bean
	public Queue queuePostmanCluster() {
        return new Queue(POSTMAN_CLUSTER_NOTIFICATION_QUEUE, false, IS_EXCLUSIVE_QUEUE, true);
    }
	
	// Declared as beans so Spring delivers consumer events to them and injects their fields.
	@Bean
	public RabbitMQConnectEvent rabbitMQConnectEvent() {
		return new RabbitMQConnectEvent();
	}
	
	@Bean
    public RabbitMQDisconnectEvent  rabbitMQDisconnectEvent() {
        return new RabbitMQDisconnectEvent();
    }
	
	// Falls back to a default exchange name when the property is unset. All exchanges here are
	// durable and not auto-deleted, so they outlive their consumers.
	@Bean
	public TopicExchange topicExchange() {
		String exchangeName = env.getProperty("cyops.rabbitmq.exchange") == null ? "cyops.crudhub.datanotify" : env.getProperty("cyops.rabbitmq.exchange");
		return new TopicExchange(exchangeName, true, false);
	}
	@Bean
	public TopicExchange topicExchangeSealab() {
		String exchangeName = "texchange.cyops.sealab" ;
		return new TopicExchange(exchangeName, true, false);
	}
	@Bean
	public TopicExchange topicExchangeDas() {
		String exchangeName = "texchange.cyops.das" ;
		return new TopicExchange(exchangeName, true, false);
	}
	@Bean
	public TopicExchange topicExchangeIntegration() {
		String exchangeName = "texchange.cyops.integration";
		return new TopicExchange(exchangeName,true,false);
	}
	// Despite the method name this returns a direct exchange, so the postman binding's key must
	// equal the published routing key exactly.
	@Bean
    public DirectExchange topicExchangePostman() {
        String exchangeName = "texchange.cyops.postman";
        return new DirectExchange(exchangeName, true, false);
    }
	@Bean
    public DirectExchange directExchangeCluster() {
        String exchangeName  = "exchange.cyops.das";
        return new DirectExchange(exchangeName, true, false);
    }

	// Calling queue() and topicExchange() here does not build new objects: with
	// @SpringBootApplication's default bean proxying, those calls return the singleton beans, so
	// the binding points at the same queue and exchange that are declared to the broker.
	@Bean
	public Binding binding() {
		String key = env.getProperty("cyops.rabbitmq.key") == null ? "cyops.crudhub.datanotify" : env.getProperty("cyops.rabbitmq.key") ;
		return BindingBuilder.bind(queue()).to(topicExchange()).with(key);
	}
	
	@Bean
	public Binding sealabBinding() {
		// A topic exchange matches * and # wildcards; a key without them, like this one, routes
		// only messages published with exactly this key.
		String key = "key.sealab.notify";
		return BindingBuilder.bind(queueSealab()).to(topicExchangeSealab()).with(key);
	}
	
	@Bean
	public Binding dasBinding() {
		String key = "key.das.notify";
		return BindingBuilder.bind(queueDas()).to(topicExchangeDas()).with(key);
	}
	
	@Bean
	public Binding integrationBinding() {
		String key = "key.integration.notify";
		return BindingBuilder.bind(queueIntegration()).to(topicExchangeIntegration()).with(key);
	}
	
	// Second queue on the same sealab exchange; messages are split between queueSealab and
	// queueSealabWorkflow by routing key alone.
	@Bean
	public Binding sealabWorkflowBinding() {
		String key = "sealab.workflow.status.notify";
		return BindingBuilder.bind(queueSealabWorkflow()).to(topicExchangeSealab()).with(key);
	}
	@Bean
	public Binding postmanBinding() {
		String key = "route.postman.tenantmetatdata.staging.received";
		return BindingBuilder.bind(queuePostman()).to(topicExchangePostman()).with(key);
	}

	// The broker connection is built entirely from properties. If cyops.rabbitmq.port is missing,
	// Integer.parseInt(null) throws NumberFormatException and startup fails.
	// CachingConnectionFactory shares one connection and caches channels for reuse.
	@Bean
	public ConnectionFactory notifierConnectionFactory() {
		CachingConnectionFactory connectionFactory = new CachingConnectionFactory();
		connectionFactory.setHost(env.getProperty("cyops.rabbitmq.host"));
		connectionFactory.setUsername(env.getProperty("cyops.rabbitmq.user"));
		connectionFactory.setPassword(env.getProperty("cyops.rabbitmq.password"));
		connectionFactory.setVirtualHost(env.getProperty("cyops.rabbitmq.vhost"));
		connectionFactory.setPort(Integer.parseInt(env.getProperty("cyops.rabbitmq.port")));
		return connectionFactory;
	}
	
	// Reads both key files whole at startup, using fixed fallback paths when the properties are
	// unset. A missing or unreadable file throws IOException and stops startup. The bytes are
	// decoded with the platform default charset and then trimmed, so a trailing newline in a file
	// is not part of the key.
	@Bean
	public HmacConfig hmacConfig() throws IOException {
		String privateKey = new String(Files.readAllBytes(Paths.get(env.getProperty("cyops.hmac.privatekey") == null ? "/etc/cyops/APPLIANCE_PRIVATE_KEY" : env.getProperty("cyops.hmac.privatekey"))));
		String publicKey = new String(Files.readAllBytes(Paths.get(env.getProperty("cyops.hmac.publickey") == null ? "/etc/cyops/APPLIANCE_PUBLIC_KEY" : env.getProperty("cyops.hmac.publickey"))));
		return new HmacConfig(privateKey.trim(), publicKey.trim());
	}
	
	@Bean
	public DataSource dataSource() throws ClassNotFoundException, FileNotFoundException {
		DriverManagerDataSource dataSource = new DriverManagerDataSource();
		Map<String, Object> pg_properties = DBUtil.getDBDetails();
		String url =  "jdbc:postgresql://"+pg_properties.get("pg_host").toString()+":"+pg_properties.get("pg_port").toString()+"/notifier";
		String password = DBUtil.decryptPassword(pg_properties.get("pg_password").toString());
		// Loads the PostgreSQL driver class explicitly; if it is not on the classpath,
		// ClassNotFoundException stops startup.
		Class.forName("org.postgresql.Driver");
		dataSource.setUrl(url);
		dataSource.setUsername(pg_properties.get("pg_user").toString());
		dataSource.setPassword(password);
		return dataSource;
	}
}
