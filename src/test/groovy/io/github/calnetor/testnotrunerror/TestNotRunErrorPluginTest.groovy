/*
 * Each test builds a throwaway project in a temporary folder with empty class files and Java test
 * sources, applies the plug-in by its id, and then imitates a test run. It feeds finished-test
 * events to the test task's listeners and runs the task's other actions. The output is captured by
 * redirecting System.out and routing log events into it, so the assertions can match log lines as
 * well as the GradleException message. The order is fixed: captureOutput, project, optional
 * configuration of the testnotrunerror block or project properties, then run or failure.
 */
package io.github.calnetor.testnotrunerror

import static io.github.calnetor.testnotrunerror.TestNotRunErrorPlugin.*
import static org.junit.Assert.assertThrows

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.logging.LogLevel
import org.gradle.api.tasks.testing.AbstractTestTask
import org.gradle.api.tasks.testing.TestDescriptor
import org.gradle.internal.logging.events.LogEvent
import org.gradle.internal.logging.events.OutputEventListener
import org.gradle.testfixtures.ProjectBuilder
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.slf4j.LoggerFactory

class TestNotRunErrorPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    def output = new ByteArrayOutputStream()
    def stdout = System.out
    def logContext = LoggerFactory.ILoggerFactory
    /**
     * The listener writes each LogEvent message through System.out, which by then points at
     * output, so logged lines become visible to the assertions.
     */
    def logListener = { if (it instanceof LogEvent) System.out.println(it.message) } as OutputEventListener

    @Before
    void captureOutput() {
        // Autoflush is on, so output.toString() sees every line as soon as it is printed.
        System.out = new PrintStream(output, true)
        // Lowering the level to INFO lets messages logged at INFO or above reach the listener.
        logContext.level = LogLevel.INFO
        logContext.outputEventListener.configure(LogLevel.INFO)
        logContext.outputEventListener.addOutputEventListener(logListener)
    }

    @After
    void restoreOutput() {
        // The listener is removed before System.out is restored, so later log events no longer go
        // to this test's stream.
        logContext.outputEventListener.removeOutputEventListener(logListener)
        System.out = stdout
    }

    /** A project with the plug-in applied by id, empty class files and the given Java test sources. */
    Project project(List<String> classes, Map<String, String> sources = [:]) {
        def dir = tmp.newFolder()
        // The files are left empty because the plug-in only looks at their names under the java
        // plugin's test classes directory.
        classes.each { new File(dir, "build/classes/java/test/${it}.class").with { parentFile.mkdirs(); text = '' } }
        // The closure parameter named text shadows the File property, so the property is set
        // through it.
        sources.each { name, text -> new File(dir, "src/test/java/${name}.java").with { parentFile.mkdirs(); it.text = text } }
        def project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply('java')
        project.pluginManager.apply('io.github.calnetor.testnotrunerror')
        project
    }

    /** Reports a finished test of each class to the task's listeners, then runs its actions but executeTests. */
    String run(Project project, List<String> ranClasses) {
        def task = project.tasks.test
        // The private listener broadcast is read by reflection, so the afterTest calls below reach
        // the listeners the plug-in registered.
        def listeners = AbstractTestTask.getDeclaredField('testListenerSubscriptions').tap { accessible = true }.get(task).get().source
        // The descriptor answers only getClassName and the result is null. Each name sends one
        // event, so duplicates count as separate runs.
        ranClasses.each { name -> listeners.afterTest([getClassName: { name }] as TestDescriptor, null) }
        // Every action except executeTests runs, so the plug-in's checks run without a real test
        // process.
        task.actions.findAll { !it.displayName.contains('executeTests') }.each { it.execute(task) }
        output.toString()
    }

    String failure(Project project, List<String> ranClasses = []) {
        // The message is returned so tests can compare the whole text exactly.
        assertThrows(GradleException) { run(project, ranClasses) }.message
    }

    @Test
    void applyPrintsBannerAndCreatesExtension() {
        def extension = project([]).testnotrunerror
        assert output.toString().contains(applyMessage)
        assert output.toString() =~ /Gradle version: 8\.10; Groovy version: 3\.0\.\d+; Java version: /
        assert extension instanceof TestNotRunErrorPluginExtension
        assert extension.excludes.create('test') instanceof TestTaskExcludeClassNames
    }

    @Test
    void classesThatDidNotRunFailTheTaskWithOnlyTheClassMessage() {
        // Only a.FooTest ran. Nested a/FooTest$1 is skipped and the rest are listed sorted. Its
        // source ran, so there is no source message.
        def project = project(['a/FooTest', 'a/FooTest$1', 'a/Helper', 'a/BarTest'], ['a/FooTest': ''])
        def message = failure(project, ['a.FooTest'])
        assert message == "[test] $classCheckErrorMessagePrefix [a.BarTest, a.Helper]"
        assert output.toString().contains(message)
        assert output.toString().contains(whenFailure_Message)
    }

    @Test
    void javaSourcesThatDidNotRunAreReportedBesideClasses() {
        def project = project(['a/FooTest'], ['a/FooTest': '', 'a/b/BarTest': ''])
        def message = failure(project)
        // Nothing ran, so a.FooTest appears in both lists, and the nested source a.b.BarTest is
        // named by its package path.
        assert message == "[test] $classCheckErrorMessagePrefix [a.FooTest]; [test] $javaSourceCheckErrorMessagePrefix [a.FooTest, a.b.BarTest]"
    }

    @Test
    void stopOnFailureFalseOnlyLogs() {
        def project = project(['a/BarTest'])
        project.testnotrunerror { stopOnFailure = false }
        def out = run(project, [])
        assert out.contains("[test] $classCheckErrorMessagePrefix [a.BarTest]")
        assert out.contains("[test] $stopOnFailureDisabled")
    }

    @Test
    void disabledInBuildScriptSkipsEverything() {
        def project = project(['a/BarTest'])
        project.testnotrunerror { enabled = false }
        def out = run(project, ['a.FooTest'])
        assert out.contains(disabledInCfgMessage) && out.contains(useWarningInstead_Message)
        assert !out.contains(disabledInPrjPropMessage) && !out.contains('Total tests run') && !out.contains('not executed')
    }

    @Test
    void commandLineTestsFilterOnlyLogs() {
        def project = project(['a/BarTest'])
        project.tasks.test.filter.commandLineIncludePatterns = ['a.FooTest']
        assert run(project, ['a.FooTest']).contains("[test] $testFilterDetected")
    }

    @Test
    void excludesApplyToTheTaskOfTheSameName() {
        def project = project(['a/BarTest', 'a/Helper', 'b/Helper'], ['a/Helper': ''])
        project.testnotrunerror { excludes { test { excludeClassNames = ['a.Helper'] } } }
        assert failure(project) == "[test] $classCheckErrorMessagePrefix [a.BarTest, b.Helper]"
    }

    @Test
    void ignoreMarkerLeavesClassOutOfBothReportsWhileReadSourceFilesIsOn() {
        def sources = ['a/ManualTest': '/* run by hand: @test.not.run=ignore */ class ManualTest {}', 'a/BarTest': '']
        // The ignore marker in ManualTest's source keeps it out of both reports.
        assert failure(project(['a/ManualTest', 'a/BarTest'], sources)) ==
                "[test] $classCheckErrorMessagePrefix [a.BarTest]; [test] $javaSourceCheckErrorMessagePrefix [a.BarTest]"
        def project = project(['a/ManualTest'], sources)
        project.testnotrunerror { readSourceFiles = false }
        // With readSourceFiles off the marker is not read, so the source list shows a.ManualTest
        // beside a.BarTest.
        assert failure(project).contains('[a.BarTest, a.ManualTest]')
    }

    @Test
    void countsEveryTestRunAndPassesWhenEveryClassRan() {
        // Three events for two classes: the total counts every test event, not every class.
        def out = run(project(['a/FooTest', 'a/BarTest'], ['a/FooTest': '']), ['a.FooTest', 'a.FooTest', 'a.BarTest'])
        assert out.contains('[test] Total tests run: 3') && !out.contains('not executed')
    }

    @Test
    void projectPropertiesOverrideEverySettingAndAreLogged() {
        def project = project(['a/BarTest'])
        // The script sets true, and the property overrides it to false.
        project.testnotrunerror { stopOnFailure = true }
        ['enabled', 'stopOnFailure', 'checkClasses', 'checkJavaSources', 'readSourceFiles'].each {
            project.ext["testnotrunerror.$it"] = 'false'
        }
        def out = run(project, [])
        assert out =~ /$extensionBeforeOverrides.*\(enabled:true, stopOnFailure:true/
        assert out =~ /$extensionAfterOverrides.*enabled:false, stopOnFailure:false, checkClasses:false, checkJavaSources:false, readSourceFiles:false/
        assert out.contains(disabledInPrjPropMessage) && !out.contains('not executed')
    }

    @Test
    void classFileScanSkipsNestedClassesAndMissingDirs() {
        def dir = tmp.newFolder()
        ['a/b/FooTest.class', 'a/FooTest$Inner.class', 'a/Foo-Test.class', 'a/FooTest.java'].each {
            new File(dir, it).with { parentFile.mkdirs(); text = '' }
        }
        // Only a.b.FooTest is kept. The nested $Inner class, the hyphenated name and the .java
        // file are dropped, and the missing directory raises no error.
        assert getCompiledClassNames([dir, new File(dir, 'missing')]) == ['a.b.FooTest'] as Set
    }
}
