/*
 * Empty subclass of the JPush common service that adds no behaviour.
 */
package com.zalrevio.push.jiguang;

import cn.jpush.android.service.JCommonService;

public class JGService extends JCommonService {

}
