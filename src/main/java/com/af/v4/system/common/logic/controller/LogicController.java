/*
 * Handles POST /logic/{logicName}, passing the raw request body text to LogicService as the
 * Logic's parameters. It wraps the result in a success R with code 200. The path matches
 * RemoteLogicService.run, so remote calls arrive here. Exceptions from the run are not caught in
 * this class.
 */
package com.af.v4.system.common.logic.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.logic.service.LogicService;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Logic接口
 */
@RestController
@RequestMapping("/logic")
public class LogicController {
    private final LogicService logicService;

    public LogicController(LogicService logicService) {
        this.logicService = logicService;
    }

    /**
     * 以请求体为参数执行名字为{logicName}的Logic
     */
    @PostMapping("/{logicName}")
    public R<Object> run(@PathVariable("logicName") String logicName, @RequestBody String params) {
        return R.ok(logicService.run(logicName, params));
    }
}
