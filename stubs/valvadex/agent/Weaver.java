// Stand-in for the monitoring agent: loads the plug-in jar and weaves its @Weaving classes into the
// classes of the same name. Each woven method keeps the original, renamed and private, and each
// OriginMethod.call() in the plug-in's body calls that original with this and the same arguments.
package valvadex.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Weaver implements ClassFileTransformer {
    private static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";
    private static final Map<String, ClassNode> weavings = new HashMap<String, ClassNode>();

    public static void premain(String pluginJar, Instrumentation inst) throws Exception {
        JarFile jar = new JarFile(pluginJar);
        for (JarEntry e : Collections.list(jar.entries())) {
            if (!e.getName().endsWith(".class"))
                continue;
            ClassNode cn = new ClassNode();
            new ClassReader(jar.getInputStream(e)).accept(cn, 0);
            if (cn.invisibleAnnotations != null) {
                for (AnnotationNode a : cn.invisibleAnnotations) {
                    if (a.desc.equals("Lvalvadex/agent/api/weaving/Weaving;"))
                        weavings.put(cn.name, cn);
                }
            }
        }
        inst.appendToSystemClassLoaderSearch(jar);
        inst.addTransformer(new Weaver());
    }

    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
        ClassNode plugin = weavings.get(name);
        if (plugin == null)
            return null;
        try {
            ClassNode target = new ClassNode();
            new ClassReader(bytes).accept(target, 0);
            for (MethodNode pm : plugin.methods) {
                for (MethodNode om : target.methods) {
                    if (om.name.equals(pm.name) && om.desc.equals(pm.desc) && !pm.name.startsWith("<")) {
                        target.methods.add(weave(target.name, pm, om));
                        break;
                    }
                }
            }
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            target.accept(cw);
            return cw.toByteArray();
        } catch (Throwable t) {
            Logger.println("Weaver", 10, name + " " + t);
            return null;
        }
    }

    private static MethodNode weave(String owner, MethodNode pm, MethodNode origin) {
        MethodNode woven = new MethodNode(origin.access, pm.name, pm.desc, pm.signature, origin.exceptions.toArray(new String[0]));
        pm.accept(woven);
        origin.name = origin.name + "$valvadex$origin";
        origin.access = origin.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PRIVATE;
        for (AbstractInsnNode insn : woven.instructions.toArray()) {
            if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(ORIGIN)) {
                InsnList call = new InsnList();
                call.add(new VarInsnNode(Opcodes.ALOAD, 0));
                int slot = 1;
                for (Type t : Type.getArgumentTypes(pm.desc)) {
                    call.add(new VarInsnNode(t.getOpcode(Opcodes.ILOAD), slot));
                    slot += t.getSize();
                }
                call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, owner, origin.name, origin.desc, false));
                if (Type.getReturnType(pm.desc) == Type.VOID_TYPE)
                    call.add(new InsnNode(Opcodes.ACONST_NULL));
                woven.instructions.insert(insn, call);
                woven.instructions.remove(insn);
            }
        }
        return woven;
    }
}
