package cn.com.pg.paas.monitor.spring.eventhub;

import com.azure.messaging.eventhubs.EventData;
import com.azure.messaging.eventhubs.EventDataBatch;
import com.azure.messaging.eventhubs.EventHubProducerAsyncClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.Charset;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import reactor.core.publisher.Mono;

/**
 * Subclasses supply the producer client. Every payload goes out as one event in a batch of its
 * own.
 */
@Slf4j
public abstract class AbstractEventHubSendService {
    final Gson gson = new GsonBuilder().create();

    protected abstract EventHubProducerAsyncClient getEventHubClient();

    protected void send(Object payloadObject) {
        String json = gson.toJson(payloadObject);
        log.info("send event hub kpi payload:{}", json);
        // The JSON text is encoded with the JVM default charset.
        send(json.getBytes(Charset.defaultCharset()));
    }


    protected void send(Map<String, Object> payloadMap) {
        String json = gson.toJson(payloadMap);
        log.info("send event hub kpi payload:{}", json);
        send(json.getBytes(Charset.defaultCharset()));
    }

    private void send(byte[] payloadBytes) {
        send(new EventData(payloadBytes));
    }


    // Sends the event asynchronously in a batch of its own.
    private void send(EventData eventData) {
        EventHubProducerAsyncClient eventHubClient = getEventHubClient();
        Mono<EventDataBatch> currentBatch = eventHubClient.createBatch();
        // Nothing is sent until subscribe runs. The call returns before the send completes, and
        // failures reach only the error log.
        currentBatch.flatMap(batch -> {
            batch.tryAdd(eventData);
            return eventHubClient.send(batch);
        }).subscribe(unused -> {

        }, error -> log.error("send error"), () -> log.debug("send complete"));
    }

}
