/*
 * Empty subclass of MTCommonService; every behaviour comes from the inherited service.
 */
package com.wellanex.app.plugin.jpush_global.jpush_global_flutter;

import com.engagelab.privates.common.component.MTCommonService;

public class UserService extends MTCommonService {
}
