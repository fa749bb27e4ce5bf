package com.af.v4.system.common.logic.service;

import org.springframework.stereotype.Service;

/**
 * 新事务中执行Logic的服务
 */
@Service
public class LogicNewTranService {
}
