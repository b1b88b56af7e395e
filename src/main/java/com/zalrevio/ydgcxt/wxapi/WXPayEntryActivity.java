package com.zalrevio.ydgcxt.wxapi;

/**
 * WeChat hands its answers to pay requests to this activity; they go to WeixinPlugin as
 * WXEntryActivity's do.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
