/*
 * Rewrites loaded application classes from a jar of weaving classes. The constructor splits the
 * jar's classes into those marked with the Weaving annotation and the rest, and opens java.lang so
 * ClassLoader.defineClass can be called reflectively. When a marked class's namesake loads through
 * a non-bootstrap loader, transform defines the rest in that loader once, then merge folds the
 * marked class in, using callOrigin to turn OriginMethod calls into calls of the renamed original.
 */
package valvadex.agent;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Merges each @Weaving class of the weaving jar into the application's class of the same name
 * when that class loads. The jar's other classes are defined in that class's loader.
 */
public class Weaver implements ClassFileTransformer, Opcodes {

	private Map<String, byte[]> weaving = new HashMap<String, byte[]>();
	private Map<String, byte[]> others = new HashMap<String, byte[]>();
	/**
	 * Loaders that already received the other classes, held weakly.
	 */
	private Set<ClassLoader> loaders = Collections.newSetFromMap(new WeakHashMap<ClassLoader, Boolean>());
	private Method defineClass;

	public Weaver(File jar, Instrumentation inst) throws Exception {
		try (JarFile jf = new JarFile(jar)) {
			for (JarEntry e : Collections.list(jf.entries())) {
				if (e.getName().endsWith(".class")) {
					byte[] b = jf.getInputStream(e).readAllBytes();
					ClassNode c = read(b);
					// Weaving declares no retention, so it is class-retained and is found among
					// the invisible annotations.
					boolean woven = c.invisibleAnnotations != null && c.invisibleAnnotations.stream()
							.anyMatch(a -> a.desc.equals("Lvalvadex/agent/api/weaving/Weaving;"));
					(woven ? weaving : others).put(c.name, b);
				}
			}
		}
		// Without this, setAccessible on ClassLoader.defineClass fails across the module boundary.
		inst.redefineModule(ClassLoader.class.getModule(), Set.of(), Map.of(),
				Map.of("java.lang", Set.of(Weaver.class.getModule())), Set.of(), Map.of());
		defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
		defineClass.setAccessible(true);
	}

	public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
		byte[] w = weaving.get(name);
		// Null keeps the class unchanged; classes of the bootstrap loader, passed as null, are
		// never woven.
		if (w == null || loader == null) {
			return null;
		}
		try {
			synchronized (loaders) {
				// Done once per loader, before the woven bytes are returned.
				if (loaders.add(loader)) {
					for (Map.Entry<String, byte[]> e : others.entrySet()) {
						defineClass.invoke(loader, e.getKey().replace('/', '.'), e.getValue(), 0, e.getValue().length);
					}
				}
			}
			ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			merge(read(bytes), read(w)).accept(cw);
			Logger.println("woven " + name);
			return cw.toByteArray();
		} catch (Throwable t) {
			Logger.println("weaving " + name, t);
			return null;
		}
	}

	private static ClassNode read(byte[] b) {
		ClassNode c = new ClassNode();
		new ClassReader(b).accept(c, 0);
		return c;
	}

	private static MethodNode find(ClassNode c, String name, String desc) {
		for (MethodNode m : c.methods) {
			if (m.name.equals(name) && m.desc.equals(desc)) {
				return m;
			}
		}
		return null;
	}

	/**
	 * A method of w that t also has replaces it, and t's one is kept as a private name$vx$origin.
	 * Lambda bodies of w are renamed lambda$vx$..., and w's static initializer runs first in t's.
	 */
	static ClassNode merge(ClassNode t, ClassNode w) {
		for (FieldNode f : w.fields) {
			if ((f.access & ACC_STATIC) != 0) {
				t.fields.add(f);
			}
		}
		// For example lambda$filter$0 becomes lambda$vx$filter$0, so w's lambda bodies cannot
		// clash with t's.
		Map<String, String> lambdas = new HashMap<String, String>();
		for (MethodNode m : w.methods) {
			if (m.name.startsWith("lambda$")) {
				lambdas.put(m.name, "lambda$vx$" + m.name.substring(7));
			}
		}
		for (MethodNode m : w.methods) {
			if (m.name.equals("<init>")) {
				continue;
			}
			// Renamed before find, so the lookup uses the new name.
			m.name = lambdas.getOrDefault(m.name, m.name);
			MethodNode origin = find(t, m.name, m.desc);
			// If t has a static initializer, w's becomes a private helper called at its start;
			// otherwise w's is added as t's own.
			if (origin != null && m.name.equals("<clinit>")) {
				m.name = "vx$clinit";
				m.access = ACC_PRIVATE | ACC_STATIC;
				origin.instructions.insert(new MethodInsnNode(INVOKESTATIC, t.name, m.name, "()V", false));
			} else if (origin != null) {
				// Renamed before the scan below, since callOrigin takes the new name.
				origin.name += "$vx$origin";
				// Public static becomes private static; other flags stay.
				origin.access = origin.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
			}
			// A snapshot, since instructions are inserted and removed during the walk.
			for (AbstractInsnNode in : m.instructions.toArray()) {
				if (in instanceof InvokeDynamicInsnNode) {
					Object[] args = ((InvokeDynamicInsnNode) in).bsmArgs;
					for (int i = 0; i < args.length; i++) {
						// The owner stays, because w and t share one name: transform merges only
						// namesakes.
						if (args[i] instanceof Handle h && h.getOwner().equals(w.name) && lambdas.containsKey(h.getName())) {
							args[i] = new Handle(h.getTag(), h.getOwner(), lambdas.get(h.getName()), h.getDesc(), h.isInterface());
						}
					}
				} else if (origin != null && in instanceof MethodInsnNode
						&& ((MethodInsnNode) in).owner.equals("valvadex/agent/api/weaving/OriginMethod")) {
					// Any call to an OriginMethod method becomes the original's call; with no
					// original it is left as is.
					m.instructions.insert(in, callOrigin(t.name, m, origin.name));
					m.instructions.remove(in);
				}
			}
			t.methods.add(m);
		}
		return t;
	}

	private static InsnList callOrigin(String owner, MethodNode m, String origin) {
		InsnList call = new InsnList();
		// Slot 0 is this for instance methods; long and double take two slots, e.g.
		// (JLjava/lang/String;)V loads ALOAD 0, LLOAD 1, ALOAD 3.
		boolean isStatic = (m.access & ACC_STATIC) != 0;
		int slot = 0;
		if (!isStatic) {
			call.add(new VarInsnNode(ALOAD, slot++));
		}
		for (Type a : Type.getArgumentTypes(m.desc)) {
			call.add(new VarInsnNode(a.getOpcode(ILOAD), slot));
			slot += a.getSize();
		}
		call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, owner, origin, m.desc, false));
		// Void pushes null so that one value remains, as after OriginMethod.call().
		if (Type.getReturnType(m.desc) == Type.VOID_TYPE) {
			call.add(new InsnNode(ACONST_NULL));
		}
		return call;
	}
}
