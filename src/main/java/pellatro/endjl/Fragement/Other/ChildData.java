package pellatro.endjl.Fragement.Other;

public class ChildData {
}
