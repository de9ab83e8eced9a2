/*
 * One VIP purchase order as the app sends it to the server: the order id (empty until the server
 * has created it), the client it is for, the pay channel ("wx" or "ali"), the price in fen and the
 * status (1 asks the server to mark it paid).
 */
package com.bridavia.arcamera.bean;

public class ClientOrderEntity {
    private String orderId = "";
    private String clientId = "";
    private String channel = "";
    private int totalFee;
    private int status;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public int getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(int totalFee) {
        this.totalFee = totalFee;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
