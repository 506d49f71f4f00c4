package com.talrarex.database.files;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

/**
 * Records the files users have open.
 */
public final class OpenedFilesManager {

	private OpenedFilesManager() {
	}

	/** the record of the file opened by the user in the session, or null */
	public static OpenedFile isOpen(Long fileId, String userName, String sessionId) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			return session.createQuery("from OpenedFile where fileId = :f and username = :u and sessionId = :s", OpenedFile.class)
					.setParameter("f", fileId).setParameter("u", userName).setParameter("s", sessionId).uniqueResult();
		});
	}

	public static void save(OpenedFile file) {
		update(file);
	}

	public static void update(OpenedFile file) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			session.saveOrUpdate(file);
		});
	}
}
