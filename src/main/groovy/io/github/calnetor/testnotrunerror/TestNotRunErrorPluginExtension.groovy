package io.github.calnetor.testnotrunerror

import groovy.transform.ToString
import org.gradle.api.Project

/**
 * The `testnotrunerror { ... }` settings. Each one can be overridden by the project property
 * testnotrunerror.<setting>, which is applied by the plug-in's doFirst action.
 */
@ToString(includeNames = true)
class TestNotRunErrorPluginExtension {
    boolean enabled = true
    boolean stopOnFailure = true
    boolean checkClasses = true
    boolean checkJavaSources = true
    boolean readSourceFiles = true

    void setFromProjectProperties(Project project) {
        ['enabled', 'stopOnFailure', 'checkClasses', 'checkJavaSources', 'readSourceFiles'].each {
            if (project.hasProperty("testnotrunerror.$it")) {
                this[it] = project.property("testnotrunerror.$it").toString().toBoolean()
            }
        }
    }
}
