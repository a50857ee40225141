package c.a.b.service;

import org.springframework.stereotype.Component;

/**
 * 文件相关常量，FileOperServiceImpl 注入使用
 */
@Component
public class FileConstant {
}
