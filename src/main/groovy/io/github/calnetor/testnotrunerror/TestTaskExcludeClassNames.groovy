package io.github.calnetor.testnotrunerror

/**
 * Classes left out of the report of the Test task with the same name, e.g.
 * `testnotrunerror { excludes { test { excludeClassNames = ['a.Helper'] } } }`.
 */
class TestTaskExcludeClassNames {
    final String name
    List<String> excludeClassNames

    TestTaskExcludeClassNames(String name) {
        this.name = name
    }
}
