/*
 * Stand-in for the Gradle host, which is not served here. It builds the project in DIR with
 * ProjectBuilder, applies 'java' and the plug-in by its id, sets the -P properties, the --tests
 * pattern and runs the build script (DIR/build.gradle, or the one given with -b). It then compiles
 * the Java test sources, runs their JUnit 4 tests, reports each finished test to task 'test's
 * listeners and runs that task's own actions but executeTests.
 * Usage: gradle-host.groovy DIR [-Pname=value ...] [--tests PATTERN] [-b BUILD_SCRIPT] [--info]
 */
import javax.tools.ToolProvider

import io.github.calnetor.testnotrunerror.TestNotRunErrorPlugin
import org.gradle.api.GradleException
import org.gradle.api.logging.LogLevel
import org.gradle.api.internal.tasks.testing.filter.TestSelectionMatcher
import org.gradle.api.tasks.testing.AbstractTestTask
import org.gradle.api.tasks.testing.TestDescriptor
import org.gradle.api.tasks.testing.TestResult
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Test
import org.junit.runner.Description
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.manipulation.Filter
import org.junit.runner.notification.Failure
import org.junit.runner.notification.RunListener
import org.slf4j.LoggerFactory

def dir = new File(args[0]).absoluteFile
def project = ProjectBuilder.builder().withProjectDir(dir).build()
project.pluginManager.apply('java')
project.pluginManager.apply('io.github.calnetor.testnotrunerror')
def task = project.tasks.test
def script = new File(dir, 'build.gradle')
args.eachWithIndex { arg, i ->
    if (arg.startsWith('-P')) {
        def (name, value) = arg.substring(2).split('=', 2)
        project.ext[name] = value
    }
    if (arg == '--tests') task.filter.commandLineIncludePatterns = [args[i + 1]]
    if (arg == '-b') script = new File(args[i + 1])
    if (arg == '--info') {
        LoggerFactory.ILoggerFactory.level = LogLevel.INFO
        LoggerFactory.ILoggerFactory.outputEventListener.configure(LogLevel.INFO)
    }
}
if (script.exists()) project.apply(from: script)

def out = project.sourceSets.test.java.destinationDirectory.get().asFile
out.mkdirs()
def sources = project.sourceSets.test.java.files*.path
if (ToolProvider.systemJavaCompiler.run(null, null, null, '-d', out.path, '-cp', System.getProperty('java.class.path'), *sources)) {
    throw new GradleException('Compilation of the test sources failed')
}

def loader = new URLClassLoader(task.testClassesDirs.files*.toURI()*.toURL() as URL[], getClass().classLoader)
def classes = TestNotRunErrorPlugin.getCompiledClassNames(task.testClassesDirs).collect { loader.loadClass(it) }
        .findAll { c -> c.methods.any { it.isAnnotationPresent(Test) } }
def matcher = new TestSelectionMatcher(task.filter.toSpec())
def filter = [shouldRun: { Description d -> !d.methodName || matcher.matchesTest(d.className, d.methodName) },
              describe : { 'the --tests pattern' }] as Filter
def listeners = AbstractTestTask.getDeclaredField('testListenerSubscriptions').tap { accessible = true }.get(task).get().source
def failed = []
def junit = new JUnitCore()
junit.addListener(new RunListener() {
    void testFailure(Failure failure) { failed << failure.description }

    void testFinished(Description d) {
        def type = d in failed ? TestResult.ResultType.FAILURE : TestResult.ResultType.SUCCESS
        listeners.afterTest([getClassName: { d.className }, getName: { d.methodName }] as TestDescriptor,
                [getResultType: { type }] as TestResult)
    }
})
if (!junit.run(Request.classes(*classes).filterWith(filter)).wasSuccessful()) {
    throw new GradleException("There were failing tests: $failed")
}

try {
    task.actions.findAll { !it.displayName.contains('executeTests') }.each { it.execute(task) }
} catch (GradleException e) {
    System.err.println("Task :test FAILED: $e.message")
    System.exit(1)
}
System.exit(0)
