<?xml version="1.0" encoding="UTF-8"?>
<?name Boendets kontaktpersoner?>
<?description Kontaktpersoner och ansvariga för varje boende?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Kontaktpersoner</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="Lodging">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="@name"/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="ContactAdmins/Admin | Admins/Admin | AreaAdmins/Admin"/>
				<xsl:with-param name="cols" select="'name title phone phones'"/>
				<xsl:with-param name="widths" select="'3 2 2 5'"/>
				<xsl:with-param name="heads">Namn|Titel|Telefon|Övriga nummer</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>

	<xsl:template match="Admin" mode="cell">
		<xsl:param name="col"/>
		<xsl:choose>
			<xsl:when test="$col = 'phones'">
				<xsl:for-each select="Phones/Phone">
					<xsl:if test="position() &gt; 1">, </xsl:if>
					<xsl:value-of select="concat(@type, ' ', .)"/>
				</xsl:for-each>
			</xsl:when>
			<xsl:otherwise>
				<xsl:call-template name="value">
					<xsl:with-param name="col" select="$col"/>
				</xsl:call-template>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
