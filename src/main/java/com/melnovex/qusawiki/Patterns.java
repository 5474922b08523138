package com.melnovex.qusawiki;

import java.util.regex.Pattern;

final class Patterns {
    public static final Pattern linkPattern = Pattern.compile(
            "(?<=[^\\[]|^)"        // Look-behind (must not follow [)
                    + "(\\[(#?.*?)(?:\\|+(#?.*?))?\\])"  // 1: Full link, 2 text (the target when 3 is absent), 3 target
                    + "(?=[^\\]]|$)"    // Look-ahead (must not be followed by ])
    );

    public static final Pattern multilineHeaderPattern = Pattern
            .compile("^\\!+(.*?)$", Pattern.MULTILINE);
}
