package a;

// Run by hand only: @test.not.run=ignore
public class ManualTest {
    public static void main(String[] args) {
        System.out.println(Helper.twice(21));
    }
}
