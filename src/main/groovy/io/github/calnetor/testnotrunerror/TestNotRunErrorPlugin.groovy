/*
 * Checks after each Test task that every test class found on disk was actually executed, failing
 * the build or only logging when some were not. For each Test task, afterTest records the class
 * name of every executed test and counts them. Three doLast actions then run in the order they are
 * registered: print the count, compare the executed set with class names derived from compiled
 * class files and from Java sources, and decide whether to throw. doFirst re-reads the extension
 * from project properties, so properties take precedence over the build script. Per-task
 * exclusions and a marker string in a source file both remove classes from the report.
 */
package io.github.calnetor.testnotrunerror

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern
import java.util.stream.Stream
import java.nio.file.Files

import org.gradle.api.GradleException
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.testing.Test
import org.gradle.util.GradleVersion

/**
 * Reports tests whose classes or Java sources are present but which were not executed by a Test task.
 */
class TestNotRunErrorPlugin implements Plugin<Project> {

    static String classCheckErrorMessagePrefix = "Test classes are present but tests were not executed:";
    static String javaSourceCheckErrorMessagePrefix = "Java source files are present but tests were not executed:";
    static String testFilterDetected = "no error because --tests was specified on the command line";
    static String stopOnFailureDisabled = "no error because `testnotrunerror { stopOnFailure = false }` was specified";
    static String applyMessage = "APPLYING TestNotRunErrorPlugin: REPORT TESTS THAT WERE NOT RUN DUE TO A DEPENDENCY/CONFIGURATION ERROR";
    static String whenFailure_Message = "To treat errors as warnings, use 'testnotrunerror { stopOnFailure=false }' in the build script, " +
            "or '-Ptestnotrunerror.stopOnFailure=false' on the command line";

    static String propertiesDocsUrl = "https://plugin-docs.example/gradle-testnotrunerror#other-kinds-of-overrides";
    static String disabledInPrjPropMessage = "TestNotRunErrorPlugin was disabled via project properties, there are multiple ways to do that, see " + propertiesDocsUrl;
    static String disabledInCfgMessage = "TestNotRunErrorPlugin was disabled with 'testnotrunerror { enabled = false }'";
    static String useWarningInstead_Message = "Use 'stopOnFailure=false' instead of 'enabled=false' to see error messages as warnings";

    static String extensionBeforeOverrides = "TestNotRunErrorPlugin extension before applying properties: ";
    static String extensionAfterOverrides = "TestNotRunErrorPlugin extension after applying properties: ";

    void apply(Project project) {
        println(applyMessage)
        println("Gradle version: " + GradleVersion.current().version
                + "; Groovy version: " + GroovySystem.version
                + "; Java version: " + System.getProperty("java.version"))

        // The extension is only read inside task actions, so build-script settings made after
        // apply are already in place by then.
        def extension = project.extensions.create('testnotrunerror', TestNotRunErrorPluginExtension)

        // Entries in this container are matched to Test tasks by name when the results are
        // compared.
        NamedDomainObjectContainer perTaskExcludes = project.container(TestTaskExcludeClassNames)
        extension.extensions.excludes = perTaskExcludes

        project.tasks.withType(Test) {
            // This state is created separately for each Test task; a concurrent set and an atomic
            // counter let the afterTest callback update them without extra locking.
            def runTestSet = ConcurrentHashMap.newKeySet()
            def testCount = new AtomicInteger()
            // These messages are filled by the comparison action and read by the last action, so
            // both checks log their findings before any exception is thrown.
            def classCheckErrorMessage = ""
            def javaSourceCheckErrorMessage = ""

            doFirst {
                project.logger.info(extensionBeforeOverrides + extension)
                // Captured before the property overrides are applied, so it holds the value set in
                // the build script.
                boolean wasEnabled = extension.enabled
                extension.setFromProjectProperties(project)
                project.logger.info(extensionAfterOverrides + extension)

                if (!extension.enabled) {
                    println(wasEnabled ? disabledInPrjPropMessage : disabledInCfgMessage)
                    println(useWarningInstead_Message)
                }
            }

            afterTest { desc, res ->
                if (extension.enabled) {
                    // Only the class is recorded, so a class counts as run if any one of its tests
                    // ran.
                    runTestSet.add(desc.className)
                    testCount.incrementAndGet()
                }
            }
            doLast {
                if (extension.enabled) {
                    println("[$name] Total tests run: ${testCount.get()}")
                }
            }
            doLast {
                if (extension.enabled) {
                    // Both sets start empty, so the later steps still work when either check is
                    // switched off.
                    Set diffClasses = [], diffJava = []
                    if (extension.checkClasses) {
                        def compiledTestSet = getCompiledClassNames(testClassesDirs)
                        def excludes = perTaskExcludes?.findByName(name)?.excludeClassNames
                        // Example: compiled {a.FooTest, a.BarTest, a.Helper}, run {a.FooTest},
                        // excludes [a.Helper] gives {a.BarTest}.
                        diffClasses = compiledTestSet - runTestSet - (excludes ?: [])
                    }
                    if (extension.checkJavaSources) {
                        // The source set is looked up by the Test task's name, so task 'test'
                        // reads sourceSets.test; a task with no source set of the same name makes
                        // this lookup fail.
                        def javaDirs = project.sourceSets[name].java.srcDirs
                        def javaSourceTestSet = getClassNamesFromSources(javaDirs)
                        def excludes = perTaskExcludes?.findByName(name)?.excludeClassNames
                        diffJava = javaSourceTestSet - runTestSet - (excludes ?: [])
                    }
                    if (extension.readSourceFiles) {
                        def javaDirs = project.sourceSets[name].java.srcDirs
                        // Only classes already reported as missing are checked, so source files
                        // are opened just for those.
                        def toIgnore = getFilesMarkedToIgnore(javaDirs, diffClasses + diffJava)
                        diffClasses -= toIgnore
                        diffJava -= toIgnore
                    }
                    if (diffClasses) {
                        // Wrapping the names in a TreeSet sorts them, so the message lists them in
                        // a stable order.
                        String msg = "[$name] $classCheckErrorMessagePrefix ${new TreeSet(diffClasses)}"
                        project.logger.error(msg)
                        classCheckErrorMessage = msg
                    }
                    if (diffJava) {
                        String msg = "[$name] $javaSourceCheckErrorMessagePrefix ${new TreeSet(diffJava)}"
                        project.logger.error(msg)
                        javaSourceCheckErrorMessage = msg
                    }
                }
            }
            doLast {
                if (extension.enabled) {
                    if (classCheckErrorMessage || javaSourceCheckErrorMessage) {
                        // A --tests filter skips tests on purpose, so mismatches are only logged
                        // in that case.
                        if (filter.commandLineIncludePatterns) {
                            project.logger.error("[$name] $testFilterDetected")
                        } else if (!extension.stopOnFailure) {
                            project.logger.error("[$name] $stopOnFailureDisabled")
                        } else {
                            project.logger.error("[$name] $whenFailure_Message")
                            // findAll drops empty messages, so the exception text contains only
                            // the checks that found something.
                            throw new GradleException([classCheckErrorMessage, javaSourceCheckErrorMessage].findAll().join("; "))
                        }
                    }
                }
            }
        }
    }

    /**
     * A file counts only if its name is a plain identifier followed by .class, so names containing
     * '$' are skipped. Example: directory /out with file /out/a/FooTest.class gives "a/FooTest",
     * then "a.FooTest". Directories that do not exist are ignored.
     */
    static def getCompiledClassNames(classesDirs) {
        def testClassSet = ConcurrentHashMap.newKeySet()
        def sep = Pattern.quote(File.separator)
        classesDirs.findAll {it.exists()}.each {
            def dir = it.toString() + File.separator
            // top-level class files only; the path relative to the directory becomes the class name
            it.eachFileRecurse {
                if (it ==~ /.*${sep}[A-Za-z_][A-Za-z0-9_]*\.class/) {
                    testClassSet += (it.toString() - dir - '.class').replaceAll(sep, ".")
                }
            }
        }
        return testClassSet
    }

    /**
     * Applies the same rules as the class-file scan to .java files, so /src/a/FooTest.java in
     * directory /src gives "a.FooTest".
     */
    static def getClassNamesFromSources(javaDirs) {
        def testClassSet = ConcurrentHashMap.newKeySet()
        def sep = Pattern.quote(File.separator)
        javaDirs.findAll {it.exists()}.each {
            def dir = it.toString() + File.separator
            it.eachFileRecurse {
                if (it ==~ /.*${sep}[A-Za-z_][A-Za-z0-9_]*\.java/) {
                    testClassSet += (it.toString() - dir - '.java').replaceAll(sep, ".")
                }
            }
        }
        return testClassSet
    }

    /**
     * A class is kept if its source file exists in any of the existing directories and carries the
     * marker.
     */
    static def getFilesMarkedToIgnore(javaDirs, classNameSet) {
        def dirs = javaDirs.findAll { it.exists() }
        return classNameSet.findAll { className ->
            dirs.any { File dir ->
                def f = new File(dir, classNameToFileName(className, ".java"))
                return f.exists() && isMarkedForIgnoring(f)
            }
        }
    }

    static boolean isMarkedForIgnoring(File f) {
        // withCloseable closes the stream opened by Files.lines. anyMatch stops at the first line
        // containing the marker, which can appear anywhere in the file.
        return linesFromFile(f).withCloseable {it.anyMatch {it.contains('@test.not.run=ignore')}}
    }

    static Stream<String> linesFromFile(File f) {
        Files.lines(f.toPath())
    }

    static String classNameToFileName(String className, String suffix) {
        // Pattern.quote is needed because replaceAll takes a regex, where an unquoted '.' would
        // match any character; "a.FooTest" becomes "a/FooTest.java".
        return className.replaceAll(Pattern.quote(".") , '/') + suffix
    }

}
