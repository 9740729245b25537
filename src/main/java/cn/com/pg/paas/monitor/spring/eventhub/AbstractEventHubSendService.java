package cn.com.pg.paas.monitor.spring.eventhub;

import cn.com.pg.paas.monitor.spring.common.exception.MonitorException;

import com.azure.messaging.eventhubs.EventData;
import com.azure.messaging.eventhubs.EventDataBatch;
import com.azure.messaging.eventhubs.EventHubProducerAsyncClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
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
        // The JSON text is encoded as UTF-8, whatever the JVM default charset.
        send(json.getBytes(StandardCharsets.UTF_8));
    }


    protected void send(Map<String, Object> payloadMap) {
        String json = gson.toJson(payloadMap);
        log.info("send event hub kpi payload:{}", json);
        send(json.getBytes(StandardCharsets.UTF_8));
    }

    private void send(byte[] payloadBytes) {
        send(new EventData(payloadBytes));
    }


    // Sends the event asynchronously in a batch of its own.
    private void send(EventData eventData) {
        EventHubProducerAsyncClient eventHubClient = getEventHubClient();
        Mono<EventDataBatch> currentBatch = eventHubClient.createBatch();
        // Nothing is sent until subscribe runs. The call returns before the send completes, and
        // failures, including an event too large for the batch, reach only the error log.
        currentBatch.flatMap(batch -> {
            if (!batch.tryAdd(eventData)) {
                return Mono.error(new MonitorException("event is larger than the batch size limit"));
            }
            return eventHubClient.send(batch);
        }).subscribe(unused -> {

        }, error -> log.error("send error", error), () -> log.debug("send complete"));
    }

}
