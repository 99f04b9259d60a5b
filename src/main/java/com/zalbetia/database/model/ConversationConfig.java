/*
 * Holds one conversations row as plain fields, each with a getter and setter, except batchSize and
 * lastSeq, which can only be set. Utils.saveOutgoingMessage reads an existing row by sender. When
 * the new message is at least as new, it overwrites the row's last-message fields and hands the
 * row back to the database helper for insert or update.
 */
package com.zalbetia.database.model;

/**
 * One row of the conversations table (database/dao/ConversationDao): retryCount is the row id,
 * maxRetries the user id, limit the group id, timeoutMs the room id, host the last content, token its
 * date_time, port its type, version the chat type, threads the message type, endpoint the short date,
 * priority the unread total, region the conversation name, locale the avatar and state the state.
 * batchSize keeps the last message id and lastSeq the last sequence number.
 */
public class ConversationConfig {
    /**
     * This is 0 on a new object. saveOutgoingMessage takes a new row's id from insertConversation,
     * not from this field.
     */
    private int retryCount;
    private int maxRetries;
    private int limit;
    private int timeoutMs;
    private String host;
    /**
     * Holds a yyyyMMddHHmmss text. It is compared as a string with a new message's date to tell
     * which is newer; equal or later wins.
     */
    private String token;
    private int port;
    private int version;
    /**
     * saveOutgoingMessage stores 2 here and 1 in version for a received message.
     */
    private int threads;
    private String endpoint;
    /**
     * Filled from the database's unread count for the sender at the time the row is written.
     */
    private int priority;
    private String region;
    private String locale;
    private int state;
    private int batchSize;
    private int lastSeq;

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getThreads() {
        return threads;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public void setLastSeq(int lastSeq) {
        this.lastSeq = lastSeq;
    }
}
